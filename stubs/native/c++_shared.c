/*
 * Stand-in for the Android NDK's libc++_shared.so, which GameActivity loads first. The C stand-ins
 * here need no C++ runtime, so the library is empty; it exists so that the load order runs as on
 * a device.
 */
typedef int cxx_shared_stand_in;
