/* The native library ElecInnerPageActivity loads in its static block. No code calls the JNI methods
 * declared in CommUtil/InnerPageNative, so the library only has to exist for the class to load. */
int native_lib_vad_loaded(void) { return 1; }
