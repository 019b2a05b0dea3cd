/*
 * Adds nothing to DetailActivity; onItemSelected starts it before the core is initialized.
 */
package com.norledor.forscandemo;

import com.norledor.forscancore.DetailActivity;

public class MainDetailActivityDemo extends DetailActivity {

}
