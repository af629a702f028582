package com.obnerex.community.service

/**
 * 15 × 60 × 1000 = 900,000 ms; the L suffix makes the product a Long.
 */
const val REFRESH_SESSION_TIME_MS = 15 * 60 * 1000L // 15 Minute Timeout
