package com.sytera.cullstack.controller;

/** View mode of a pane. */
enum PaneViewMode { GRID, NAMES, LIST, TEXT, DETAIL, CUSTOM }
