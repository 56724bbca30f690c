/** The game draws real bitmaps (RGB_565 among them), so its host runs native graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.cyrenix.mazinatorfree;

import org.robolectric.annotation.GraphicsMode;
