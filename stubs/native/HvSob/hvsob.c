/*
 * Stand-in for the app's HvSob native library, which can't be had. The app loads it before its
 * tracker and calls nothing in it, so it holds nothing.
 */
