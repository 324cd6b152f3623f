/*
 * Holds one monitor configuration as four integer indices into lookup tables: report interval,
 * sampling rate, accelerometer mode and gyroscope mode. Each setting is read from Values at its
 * *Idx position, and the static tables turn an index into milliseconds, hertz, a scale factor or a
 * display label. Copies between configurations go through From.
 */
package com.symeren.smartmat;

class Mon_Cfg {
  // IDs
  static final int ReportMsIdx = 0;
  static final int SamplingIdx = 1;
  static final int AcclModeIdx = 2;
  static final int GyroModeIdx = 3;
  static final int NumIdx = 4;

  /**
   * Sorted ascending, which the Arrays.binarySearch call in MyExecutor relies on.
   */
  static final int[] ReportMsMils = new int[]{100, 150, 200, 250, 300, 333, 400, 500, 1000};
  static final int Sampling1000Hz = 0;
  static final int Sampling500Hz = 1;
  static final int Sampling250Hz = 2;
  static final int Sampling100Hz = 3;
  static final int Sampling50Hz = 4;
  static final int Sampling25Hz = 5;
  static final int Sampling10Hz = 6;
  static final int Sampling5Hz = 7;
  static final int[] SamplingFreqs = new int[]{1000, 500, 250, 100, 50, 25, 10, 5};
  /**
   * Indexed by the gyro mode value, in the same order as GyroModeOptionStrings.
   */
  static final float[] GyroModeScales = new float[]{
      0.00013323124F,
      0.00026646248F,
      0.00053211255F,
      0.0010642251F
  };
  static final float[] AcclModeScales = new float[]{
      0.0005987549F,
      0.0011975098F,
      0.0023950196F,
      0.0047900393F
  };
  /**
   * Defaults by index: report 200 ms, sampling 25 Hz, accelerometer ±4g, gyro ±500°/s.
   */
  int[] Values = new int[]{2, 5, 1, 1};
  static final String[] AcclModeOptionStrings = new String[]
      {
          " ±2g (16384/g)",
          " ±4g ( 8192/g)",
          " ±8g ( 4096/g)",
          "±16g ( 2048/g)",
      };
  static final String[] GyroModeOptionStrings = new String[]
      {
          " ±250°/s (131.0/°/s)",
          " ±500°/s ( 65.5/°/s)",
          "±1000°/s ( 32.8/°/s)",
          "±2000°/s ( 16.4/°/s)",
      };

  Mon_Cfg() {
  }

  Mon_Cfg(Mon_Cfg cfg) {
    From(cfg);
  }

  void From(int[] vals) {
    // Copies exactly NumIdx (4) entries into this object's own array, so vals must hold at least
    // four.
    System.arraycopy(vals, 0, Values, 0, NumIdx);
  }

  void From(Mon_Cfg cfg) {
    From(cfg.Values);
  }
}
