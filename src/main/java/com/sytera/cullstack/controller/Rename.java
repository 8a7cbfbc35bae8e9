package com.sytera.cullstack.controller;

import java.io.File;

/** A staged rename: source, destination and the reason for it. */
record Rename(File src, File dst, String reason) {}
