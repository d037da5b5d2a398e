package com.evvolin.fm.viewmodel

enum class PlaybackState { IDLE, CONNECTING, PLAYING, PAUSED, ERROR }
