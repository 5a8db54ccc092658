/*
 * Stand-in for the native tunnel library libudptunnel. It is built into libudptunnel.so only so
 * that udptunnel.init_lib's System.loadLibrary("udptunnel") succeeds; it has no functions, since
 * every tunnel call is answered by the pure-Java udptunnelJNI (stubs/java).
 */
typedef int udptunnel_stand_in;
