#!/bin/bash
# Builds the stand-ins for the app's native libraries, one folder each under stubs/native, into
# target/native for this machine's processor, against Debian's OpenCV 4.6 (libopencv-dev), the
# same build whose Java classes (libopencv-java) the app uses, so Mat addresses agree. The app's
# "opencv_java3" is Debian's libopencv_java460. HVVideo's live streams use FFmpeg's libavformat.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/native
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
libs="-lopencv_core -lopencv_imgproc -lopencv_imgcodecs -lopencv_objdetect -lopencv_photo -lopencv_video -lopencv_videoio -lopencv_tracking -lavformat -lavcodec -lavutil -lswscale"
for dir in stubs/native/*/; do
    name=$(basename "$dir")
    srcs=$(ls "$dir"*.c "$dir"*.cpp 2>/dev/null || true)
    [ -n "$srcs" ] || continue
    g++ -shared -fPIC -O2 -std=c++17 -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags opencv4) \
        -o "$out/lib$name.so" $srcs $libs
done
ln -sf /usr/lib/jni/libopencv_java460.so "$out/libopencv_java3.so"
