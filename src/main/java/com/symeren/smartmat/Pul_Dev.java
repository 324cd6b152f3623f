/*
 * A Pux_Dev whose IDD is IddBasePul plus the index and whose label is P[index + 1].
 */
package com.symeren.smartmat;

class Pul_Dev extends Pux_Dev {
  Pul_Dev(MainActivity activity, int ZeroBaseIdx) {
    super(activity, BlueInfo.IddBasePul + ZeroBaseIdx, "P[" + (ZeroBaseIdx + 1) + "]");
  }
}
