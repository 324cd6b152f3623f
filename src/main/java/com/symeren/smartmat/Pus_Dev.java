/*
 * A Pux_Dev whose IDD is IddBasePus plus the index and whose label is S[index + 1].
 */
package com.symeren.smartmat;

class Pus_Dev extends Pux_Dev {
  Pus_Dev(MainActivity activity, int ZeroBaseIdx) {
    super(activity, BlueInfo.IddBasePus + ZeroBaseIdx, "S[" + (ZeroBaseIdx + 1) + "]");
  }
}
