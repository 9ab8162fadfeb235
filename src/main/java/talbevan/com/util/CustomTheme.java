/*
 * Index 0 selects the dark style and index 1 the light one.
 */
package talbevan.com.util;

import libs.ipcam.cameraapp.R;

// Themes by Utils.Theme_index.
public class CustomTheme {
    public static final int[] THEME = {R.style.Theme_Camera_Dark, R.style.Theme_Camera_Light};
}
