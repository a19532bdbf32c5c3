/* Stand-in for the Nimble SDK's native libraries (gnustl_shared, nimble, NimbleCInterface): an
 * empty shared object, built once per name, so that NimbleActivityProxy's System.loadLibrary calls
 * succeed. No native code of the SDK is rebuilt. */
