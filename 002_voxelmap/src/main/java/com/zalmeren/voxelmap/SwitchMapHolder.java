/*
 * Builds a table from amw$b ordinals to case numbers: d gives 1, c gives 2, and all others stay 0.
 */
package com.zalmeren.voxelmap;

import unnamed.amw$b;

final class SwitchMapHolder {
   // Maps amw$b constants to switch case indices.
   static final int[] $SwitchMap$unnamed$amw$b = new int[amw$b.values().length];

   static {
      // If a constant is absent, its slot keeps 0.
      try {
         $SwitchMap$unnamed$amw$b[amw$b.d.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$unnamed$amw$b[amw$b.c.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
   }
}
