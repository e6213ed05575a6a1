package com.brirotra.batteryup.rc

/**
 * Whether the start button runs the three-step scan or the one-step scan; the *_FIRST_SESSION
 * values apply their choice on the first session only.
 */
enum class FirstScanType { ONE_STEP, THREE_STEPS, THREE_STEPS_FIRST_SESSION, ONE_STEP_FIRST_SESSION }
