package com.dordetra.KanaCard

import kotlinx.coroutines.sync.Mutex

/**
 * Single shared lock for use across coroutines; it is not reentrant.
 */
val sbMutex = Mutex()
