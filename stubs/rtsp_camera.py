#!/usr/bin/python3
# STAND-IN: an IP camera for trying the app. Serves a test pattern (320x240, 10 fps, H.264) with
# a 440 Hz tone (8 kHz mono, PCMU) at rtsp://127.0.0.1:PORT/NAME, on loopback only.
# Needs Debian's python3-gi gir1.2-gst-rtsp-server-1.0 gstreamer1.0-plugins-good
# gstreamer1.0-plugins-ugly. Usage: rtsp_camera.py [NAME] [PORT]
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer

name = sys.argv[1] if len(sys.argv) > 1 else "camera"
port = sys.argv[2] if len(sys.argv) > 2 else "8554"

Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service(port)
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch(
    "( videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=10/1 "
    "! x264enc tune=zerolatency speed-preset=ultrafast key-int-max=10 ! rtph264pay name=pay0 pt=96 "
    "audiotestsrc is-live=true freq=440 ! audio/x-raw,rate=8000,channels=1 ! mulawenc "
    "! rtppcmupay name=pay1 pt=0 )")
factory.set_shared(True)
server.get_mount_points().add_factory("/" + name, factory)
server.attach(None)
print("rtsp://127.0.0.1:%s/%s" % (port, name), flush=True)
GLib.MainLoop().run()
