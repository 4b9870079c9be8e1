/*
 * Holds one Bundle, which is given at construction.
 */
package com.renvivex.library.authlogin;

import android.os.Bundle;

class BundleHolder {
   private Bundle bundle;

   BundleHolder(Bundle bundle) {
      this.bundle = bundle;
   }
}
