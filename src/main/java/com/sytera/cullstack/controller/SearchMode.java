package com.sytera.cullstack.controller;

/** What a pane's text filter matches: the file name or the AI tags. */
enum SearchMode { NAME, AI }
