/*
 * Stand-in for the openblas library the object detector loads by name. Nothing calls into it: the
 * detector stand-in does its maths through OpenCV.
 */
