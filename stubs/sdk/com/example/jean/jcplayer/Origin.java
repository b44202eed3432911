// Working replacement for jcplayer (com.example.jean.jcplayer, not served by any registry): where a JcAudio's path points.
package com.example.jean.jcplayer;

public enum Origin { URL, FILE_PATH }
