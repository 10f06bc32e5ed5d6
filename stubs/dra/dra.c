/*
 * Stand-in for the DVR vendor's core library "dra" (the recorder and its library cannot be had).
 * Dra2JniLib loads it before "dra2jni"; the stand-in device and every JNI export live in
 * dra2jni.c, so this library holds nothing and only has to load.
 */
