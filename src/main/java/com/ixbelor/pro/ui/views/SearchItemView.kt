package com.ixbelor.pro.ui.views

class SearchItemView
