/*
 * Stand-in for the native libraries that mediaserver-lib depends on: c++_shared (the C++
 * runtime), gnsdk_manager.3.16.3 and gnsdk_musicid.3.16.3 (a commercial CD-recognition SDK).
 * MediaServer loads them before mediaserver-lib; the stand-in needs nothing from them, so each is
 * built from this empty file.
 */
