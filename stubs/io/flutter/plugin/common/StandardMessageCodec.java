// Stand-in for Flutter's StandardMessageCodec: values pass between the stand-in's sides as Java
// objects, so no bytes are encoded.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
