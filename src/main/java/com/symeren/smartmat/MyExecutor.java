/*
 * Manages every sensor device for the activity. It builds fixed arrays of Mon, Emg, Pus and Pul
 * devices plus a flat All_Devs array, finds a device from an IDD through BlueInfo's class and
 * index, and drives Bluetooth connects and disconnects through MainActivity. Lifecycle calls start
 * or stop all 28 devices and set IntendedStop, which All_TryToReconnect checks before
 * reconnecting. The constructor creates the devices through App_Reset before anything iterates
 * All_Devs. A3_Command is a string-keyed entry point whose answers are strings such as "1" and
 * "0".
 */
package com.symeren.smartmat;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

class MyExecutor {
  static final int X = 0, Y = 1, Z = 2, W = 3;
  static String[] AxisNames = new String[]{"X", "Y", "Z"};

  /**
   * The Mon, Emg, Pus and Pul counts sum to All_NumDevice: 8+8+6+6 = 28.
   */
  static final int Mon_NumDevice = 8;
  static final int Emg_NumDevice = 8;
  static final int Pus_NumDevice = 6;
  static final int Pul_NumDevice = 6;
  static final int Pux_NumDevice = 6;
  static final int All_NumDevice = 28;
  static final int Mon_NumSensor = 1;
  static final int Pux_NumSensor = 10;

  static final int Mon_ReportMsDesiredInitial = 200;

  /**
   * Status codes, returned as decimal text by the A3_Dev_Status command.
   */
  static final int A3_Dev_Status_Disconnected = 0;
  static final int A3_Dev_Status_Connecting = 1;
  static final int A3_Dev_Status_Connected = 2;
  static final int A3_Dev_Status_Running = 3;
  static final int A3_Dev_Status_Delay = 4;

  /**
   * PrepareResources reconnects only when this is true; the constructor sets it to false.
   */
  boolean AutoConnectPreviousDevice;

  final String ClassName;
  MainActivity mActivity;
  Handler mHandler;

  /**
   * All_TryToReconnect skips every device of a class whose flag is false.
   */
  boolean
      Mon_UseBluetooth,
      Emg_UseBluetooth,
      Pus_UseBluetooth,
      Pul_UseBluetooth;

  Mon_Dev
      Mon_Devs[];
  Emg_Dev
      Emg_Devs[];
  Pus_Dev
      Pus_Devs[];
  Pul_Dev
      Pul_Devs[];

  /**
   * Layout is Mon at 0-7, Emg at 8-15, Pus at 16-21 and Pul at 22-27, as filled by
   * All_InitDataAndVars.
   */
  Base_Dev All_Devs[];
  /**
   * Set by OnPause and OnDestroy and cleared by OnResume; while it is true, All_TryToReconnect
   * starts no connection.
   */
  boolean IntendedStop;
  boolean Destroying;

  /**
   * Mon_ReportMsDesired holds the requested interval in ms; the Idx is the nearest entry in
   * Mon_Cfg.ReportMsMils.
   */
  int Mon_ReportMsDesired, Mon_ReportMsDesiredIdx;

  /**
   * Passed to every BT_StartClient call. It routes the connection result to the device for that
   * IDD and throws when no device matches, e.g. an IDD of an unknown class.
   */
  final MainActivity.BT_ConnectListener __BT_OnConnect = new MainActivity.BT_ConnectListener() {

    @Override
    public void OnConnect(int IDD, boolean status) {
      Base_Dev dev = Dev_FromIdd(IDD);
      if (dev != null) {
        dev.OnConnect(status);
      } else {
        throw new RuntimeException("Device instance for " + IDD + " not found!");
      }
    }
  };

  /**
   * Splits the IDD into class and index. An unknown class gives null, but the index is used as is,
   * so it must lie within that class's array.
   */
  Base_Dev Dev_FromIdd(int IDD) {
    int T = BlueInfo.IddClass(IDD);
    int I = BlueInfo.IddIndex(IDD);
    Base_Dev Me;
    switch (T) {
      case BlueInfo.ClassMon:
        Me = Mon_Devs[I];
        break;
      case BlueInfo.ClassEmg:
        Me = Emg_Devs[I];
        break;
      case BlueInfo.ClassPus:
        Me = Pus_Devs[I];
        break;
      case BlueInfo.ClassPul:
        Me = Pul_Devs[I];
        break;
      default:
        Me = null;
        break;
    }
    return Me;
  }

  Mon_Dev Mon_FromIdd(int IDD) {
    return BlueInfo.IsMon(IDD) ? Mon_Devs[BlueInfo.IddIndex(IDD)] : null;
  }

  Emg_Dev Emg_FromIdd(int IDD) {
    return BlueInfo.IsEmg(IDD) ? Emg_Devs[BlueInfo.IddIndex(IDD)] : null;
  }

  Pus_Dev Pus_FromIdd(int IDD) {
    return BlueInfo.IsPus(IDD) ? Pus_Devs[BlueInfo.IddIndex(IDD)] : null;
  }

  Pul_Dev Pul_FromIdd(int IDD) {
    return BlueInfo.IsPul(IDD) ? Pul_Devs[BlueInfo.IddIndex(IDD)] : null;
  }

  /**
   * Pux has no array of its own; the cast holds for Pus_Dev and Pul_Dev, which both extend
   * Pux_Dev.
   */
  Pux_Dev Pux_FromIdd(int IDD) {
    return BlueInfo.IsPux(IDD) ? (Pux_Dev) Dev_FromIdd(IDD) : null;
  }

  /**
   * Registers itself on the activity first. App_Reset then creates every device before
   * PrepareResources may reconnect, and exceptions inside the try are logged and not rethrown.
   */
  public MyExecutor(MainActivity activity) {
    ClassName = getClass().getSimpleName();
    mActivity = activity;
    mActivity.mExecutor = this;
    mHandler = mActivity.mHandler;

    AutoConnectPreviousDevice = false;

    Mon_UseBluetooth = true;
    Emg_UseBluetooth = true;
    Pus_UseBluetooth = true;
    Pul_UseBluetooth = true;

    Mon_Devs = new Mon_Dev[Mon_NumDevice];
    Emg_Devs = new Emg_Dev[Emg_NumDevice];
    Pus_Devs = new Pus_Dev[Pus_NumDevice];
    Pul_Devs = new Pul_Dev[Pul_NumDevice];

    All_Devs = new Base_Dev[All_NumDevice];

    IntendedStop = false;
    Destroying = false;

    Mon_ReportMsDesired = Mon_ReportMsDesiredInitial;
    // binarySearch needs the sorted ReportMsMils and finds 200 at index 2; a value missing from
    // the table would give a negative index.
    Mon_ReportMsDesiredIdx = Arrays.binarySearch(Mon_Cfg.ReportMsMils, Mon_ReportMsDesiredInitial);

    TLog.enter(ClassName + ".ctor");
    try {
      App_Reset();
      PrepareResources(true);
    } catch (Exception ex) {
      if (Config.logging) TLog.logException(ex);
    } finally {
      TLog.leave();
    }
  }

  /**
   * Every All_Devs slot must be filled, as it is after App_Reset; a null slot throws.
   */
  void All_Start() {
    for (int idx = 0; idx < All_NumDevice; ++idx) {
      All_Devs[idx].Start();
    }
  }

  void All_Stop() {
    for (int idx = 0; idx < All_NumDevice; ++idx) {
      All_Devs[idx].Stop();
    }
  }

  /**
   * Tries a connection for each idle device, neither connected nor connecting, whose class uses
   * Bluetooth. With OnlyPreviouslyConnected, devices that never connected, or were disconnected
   * through Dev_Disconnect, are skipped.
   */
  void All_TryToReconnect(boolean OnlyPreviouslyConnected) {
    for (int idx = 0; idx < All_NumDevice; ++idx) {
      int Iddx = All_Devs[idx].IDD;
      boolean UseBluetooth = false;
      int IddClass = BlueInfo.IddClass(Iddx);
      switch (IddClass) {
        case BlueInfo.ClassMon:
          UseBluetooth = Mon_UseBluetooth;
          break;
        case BlueInfo.ClassEmg:
          UseBluetooth = Emg_UseBluetooth;
          break;
        case BlueInfo.ClassPus:
          UseBluetooth = Pus_UseBluetooth;
          break;
        case BlueInfo.ClassPul:
          UseBluetooth = Pul_UseBluetooth;
          break;
      }
      if (!UseBluetooth) continue;
      BlueInfo info = mActivity.BT_GetInfo(Iddx);
      if (!info.Connected && !info.InProgress && !IntendedStop) {
        if (OnlyPreviouslyConnected && !info.EverSucceededToConnect) continue;
        // Does nothing for a device with no saved address; see TryToConnectPreviousDevice.
        TryToConnectPreviousDevice(Iddx, false);
      }
    }
  }

  void OnPause() {
    TLog.enter(ClassName + ".OnPause");
    try {
      Destroying = false;
      // Set before stopping, so that reconnection attempts treat the stop as intended.
      IntendedStop = true;
      All_Stop();
    } catch (Exception ex) {
      if (Config.logging) TLog.logException(ex);
    } finally {
      TLog.leave();
    }
  }

  void OnResume() {
    TLog.enter(ClassName + ".OnResume");
    try {
      Destroying = false;
      IntendedStop = false;
      // Passing false keeps PrepareResources from reconnecting here.
      PrepareResources(false);
      All_Start();
    } catch (Exception ex) {
      if (Config.logging) TLog.logException(ex);
    } finally {
      TLog.leave();
    }
  }

  void OnDestroy() {
    TLog.enter(ClassName + ".OnDestroy");
    try {
      Destroying = true;
      IntendedStop = true;
      // Devices are stopped before their Bluetooth links are closed.
      All_Stop();
      mActivity.BT_DisconnectAll();
    } catch (Exception ex) {
      if (Config.logging) TLog.logException(ex);
    } finally {
      TLog.leave();
    }
  }

  boolean Dev_Connect(int IDD) {
    return Dev_ConnectEx(IDD, null);
  }

  /**
   * Returns true only when a client start was requested, and false when the IDD is already
   * connected or connecting. Dev_Connect passes a null ConnAddr straight through.
   */
  boolean Dev_ConnectEx(int IDD, String ConnAddr) {
    BlueInfo info = mActivity.BT_GetInfo(IDD);
    if (!info.InProgress && !info.Connected) {
      mActivity.BT_StartClient(IDD, ConnAddr, __BT_OnConnect);
      return true;
    }
    return false;
  }

  /**
   * Returns false unless the device is connected and not in the middle of connecting.
   */
  boolean Dev_Disconnect(int IDD) {
    BlueInfo info = mActivity.BT_GetInfo(IDD);
    final Base_Dev Me;
    if (!info.InProgress && info.Connected) {
      Me = Dev_FromIdd(IDD);
    } else {
      return false;
    }
    // Clearing this keeps All_TryToReconnect(true) from reconnecting the device.
    info.EverSucceededToConnect = false;
    // Stop and disconnect run later on the handler, so the state is checked again there. A true
    // result means the request was posted, not that the link is closed.
    mHandler.post(new Runnable() {
      public void run() {
        if (!info.InProgress && info.Connected) {
          if (BlueInfo.IsMon(IDD)) TLog.i("Mon_Stop in Dev_Disconnect()");
          Me.Stop();
          mActivity.BT_Disconnect(IDD);
        }
      }
    });
    return true;
  }

  /**
   * Reconnects to the address saved for this IDD; a null or empty address gives false and no
   * attempt. It does not check the current connection state, so callers must.
   */
  boolean TryToConnectPreviousDevice(int IDD, boolean verbose)
  {
    String PrevConnectAddr = mActivity.BT_GetConnAddrHistory(IDD, null);
    if (PrevConnectAddr != null && PrevConnectAddr.length() > 0) {
      if (verbose) { // report that we are trying to connect
        Toaster.Show(mActivity, mHandler, RSTR.AutoConnectingRecentDevice, false);
      }
      mActivity.BT_StartClient(IDD, PrevConnectAddr, __BT_OnConnect);
      return true;
    }
    return false;
  }

  /**
   * Both flags must be true to reconnect, and then every idle device is tried, not only previously
   * connected ones.
   */
  void PrepareResources(boolean ReconnectPrevBT) throws Exception {
    TLog.enter(ClassName + ".PrepareResources(" + ReconnectPrevBT + ")");
    try {
      if (AutoConnectPreviousDevice && ReconnectPrevBT) {
        // connect automatically for all un-connected devices
        All_TryToReconnect(false);
      }
    } finally {
      TLog.leave();
    }
  }

  /**
   * Logs the exception regardless of Config.logging. For a known device it calls OnStop, not Stop,
   * then closes the link; an unknown IDD is only logged.
   */
  void OnBtError(int IDD, Exception ex) {
    TLog.logException(ex);
    Base_Dev dev = Dev_FromIdd(IDD);
    if (dev != null) {
      dev.OnStop();
      mActivity.BT_Disconnect(IDD);
    }
  }

  /**
   * A negative TargetIDD covers every device; otherwise only the device whose IDD equals it is
   * touched, e.g. IddBaseEmg + 2 touches only Emg_Devs[2]. A device is created on first use and
   * placed in All_Devs at its class offset; later calls keep the instance and call ResetData.
   */
  void All_InitDataAndVars(int TargetIDD) {
    int Iddx, idd0;
    for (idd0 = BlueInfo.IddBaseMon, Iddx = 0; Iddx < Mon_NumDevice; ++idd0, ++Iddx) {
      if (TargetIDD >= 0 && TargetIDD != idd0) continue;
      if (Mon_Devs[Iddx] == null) {
        Mon_Devs[Iddx] = new Mon_Dev(mActivity, Iddx);
        All_Devs[Iddx] = Mon_Devs[Iddx];
      } else {
        Mon_Devs[Iddx].ResetData();
      }
    }
    for (idd0 = BlueInfo.IddBaseEmg, Iddx = 0; Iddx < Emg_NumDevice; ++idd0, ++Iddx) {
      if (TargetIDD >= 0 && TargetIDD != idd0) continue;
      if (Emg_Devs[Iddx] == null) {
        Emg_Devs[Iddx] = new Emg_Dev(mActivity, Iddx);
        All_Devs[Mon_NumDevice + Iddx] = Emg_Devs[Iddx];
      } else {
        Emg_Devs[Iddx].ResetData();
      }
    }
    for (idd0 = BlueInfo.IddBasePus, Iddx = 0; Iddx < Pus_NumDevice; ++idd0, ++Iddx) {
      if (TargetIDD >= 0 && TargetIDD != idd0) continue;
      if (Pus_Devs[Iddx] == null) {
        Pus_Devs[Iddx] = new Pus_Dev(mActivity, Iddx);
        All_Devs[Mon_NumDevice + Emg_NumDevice + Iddx] = Pus_Devs[Iddx];
      } else {
        Pus_Devs[Iddx].ResetData();
      }
    }
    for (idd0 = BlueInfo.IddBasePul, Iddx = 0; Iddx < Pul_NumDevice; ++idd0, ++Iddx) {
      if (TargetIDD >= 0 && TargetIDD != idd0) continue;
      if (Pul_Devs[Iddx] == null) {
        Pul_Devs[Iddx] = new Pul_Dev(mActivity, Iddx);
        All_Devs[Mon_NumDevice + Emg_NumDevice + Pus_NumDevice + Iddx] = Pul_Devs[Iddx];
      } else {
        Pul_Devs[Iddx].ResetData();
      }
    }
  }

  void App_Reset() {
    try {
      // An interruption of the 20 ms pause is ignored.
      Thread.sleep(20);
    } catch (Exception ex) {
    }

    All_InitDataAndVars(-1);
  }

  /**
   * Text form of the A3_Dev_Status logic. A running device whose last data is 1500 ms old or more
   * reports "Delay", e.g. data received 2000 ms ago.
   */
  String GetDeviceStatusString(int IDD) {
    Base_Dev Dev = Dev_FromIdd(IDD);
    String statusMsg;
    long recentMs;
    BlueInfo info = mActivity.BT_GetInfo(IDD);
    boolean started;
    if (info.Connected) {
      if (Dev != null) {
        started = Dev.mRunning;
        recentMs = Dev.RecentDataMs;
      } else {
        started = false;
        recentMs = 0;
      }
      if (!started) {
        statusMsg = "Connected";
      } else {
        long now = System.currentTimeMillis();
        recentMs = Dev != null ? now - Dev.RecentDataMs : 0;
        if (recentMs < 1500) {
          statusMsg = "Running";
        } else {
          statusMsg = "Delay";
        }
      }
    } else if (info.InProgress) {
      statusMsg = "Connecting";
    } else {
      statusMsg = "Disconnected";
    }

    return statusMsg;
  }

  /**
   * Time of the last calibration toast. Starting at 0 lets the first toast show; later ones appear
   * at most once every 3000 ms.
   */
  private long CalToastTimeMs;

  /**
   * Dispatches on key. A3_Quit and A3_Property ignore the IDD, while every other key first parses
   * it from value. Results are strings, mostly "1" for done and "0" for refused or unknown.
   */
  String A3_Command(String key, String value) {
    if (key.equals("A3_Quit")) {
      mActivity.ShowCustomDialog(-1);
      return "1";
    } else if (key.equals("A3_Property")) {
      // Built once and cached, so a later change to the marker file is not seen. Unknown property
      // names answer "0".
      if (A3Props == null) {
        A3Props = new HashMap<String, String>();
        A3Props.put("IsWifi", "0");
        String packName = mActivity.getPackageName();
        if (packName.contains(".healnix.")) {
          A3Props.put("IsSpecialHeadBuild", "1");
        } else {
          File f = new File(Environment.getExternalStorageDirectory(), "SpHeadBuild");
          A3Props.put("IsSpecialHeadBuild", f.exists() ? "1" : "0");
        }
      }
      String tmp = A3Props.get(value);
      return tmp == null ? "0" : tmp;
    } else {
      // Value format is "IDD_arg1_arg2...". An IDD that fails to parse, or names no device (Mon
      // 0-7, Emg 256-263, Pus 512-517, Pul 768-773), becomes 0.
      String[] parts = value.split("_");
      int IDD;
      // split drops trailing empty strings, so a value of "___" gives no parts, while "" gives one
      // empty part that fails to parse; both end as IDD 0.
      if (parts.length > 0) {
        try {
          IDD = Integer.parseInt(parts[0]);
        } catch (Exception ex) {
          IDD = 0;
        }
        if (!BlueInfo.IsMon(IDD) && !BlueInfo.IsEmg(IDD) && !BlueInfo.IsPux(IDD)) IDD = 0;
      } else {
        IDD = 0;
      }
      // Only the views for the IDD's class are non-null, so each key below must be given an IDD of
      // the class it reads; cfg and cal come only from a Mon device.
      Mon_Dev mon = Mon_FromIdd(IDD);
      Mon_Cfg cfg = mon != null ? mon.Cfg : null;
      MCal cal = mon != null ? mon.Cal : null;
      Emg_Dev emg = Emg_FromIdd(IDD);
      Pus_Dev pus = Pus_FromIdd(IDD);
      Pul_Dev pul = Pul_FromIdd(IDD);
      Pux_Dev pux = Pux_FromIdd(IDD);
      Base_Dev Me = Dev_FromIdd(IDD);
      int IDD_Pos = BlueInfo.IddIndex(IDD);
      BlueInfo info = mActivity.BT_GetInfo(IDD);

      if ("A3_Dev_Status".equals(key)) {
        int status;
        if (info.Connected) {
          boolean running;
          long recentMs;
          if (Me != null) {
            running = Me.mRunning;
            recentMs = Me.RecentDataMs;
          } else {
            running = false;
            recentMs = 0;
          }
          if (!running) {
            status = A3_Dev_Status_Connected;
          } else {
            long now = System.currentTimeMillis();
            // recentMs becomes the age of the last data; anything under 1500 ms counts as running.
            recentMs = now - recentMs;
            if (recentMs < 1500) {
              status = A3_Dev_Status_Running;
            } else {
              status = A3_Dev_Status_Delay;
            }
          }
        } else if (info.InProgress) {
          status = A3_Dev_Status_Connecting;
        } else {
          status = A3_Dev_Status_Disconnected;
        }
        return String.format("%d", status);
      } else if ("A3_Dev_Connect".equals(key)) {
        if (!info.Connected && !info.InProgress) {
          Dev_Connect(IDD);
          return "1";
        } else {
          return "0";
        }
      } else if ("A3_Dev_Disconnect".equals(key)) {
        if (!info.Connected) return "0";
        Dev_Disconnect(IDD);
        return "1";
      } else if ("A3_Mon_GetCfg".equals(key)) {
        // Values in index order joined by "_", e.g. "2_5_1_1" for the defaults.
        return String.format("%d_%d_%d_%d", cfg.Values[0], cfg.Values[1], cfg.Values[2], cfg.Values[3]);
      } else if ("A3_Mon_SetCfg".equals(key)) {
        if (!info.Connected) return "0";
        cfg = new Mon_Cfg();
        // Arguments after the IDD fill Values from index 0, e.g. "0_3_4_2_0" gives {3,4,2,0}. With
        // fewer than four, the rest keep Mon_Cfg defaults; more than four throw
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException out of
        // this method.
        for (int i = 1; i < parts.length; ++i) cfg.Values[i - 1] = Integer.parseInt(parts[i]);
        return mon.Cfg_Set(cfg) ? "1" : "0";
      } else if ("A3_Mon_SetPrefReportMs".equals(key)) {
        // The raw request is kept even when no table entry matches it.
        Mon_ReportMsDesired = Integer.parseInt(parts[1]);
        // pick the supported interval closest to the desired one
        int idx = 0;
        // Strict < keeps the lower entry on a tie: 275 is 25 from both 250 and 300, so idx stays
        // at 250 (index 3).
        for (int i = 1; i < Mon_Cfg.ReportMsMils.length; ++i) {
          if (Math.abs(Mon_Cfg.ReportMsMils[i] - Mon_ReportMsDesired) < Math.abs(Mon_Cfg.ReportMsMils[idx] - Mon_ReportMsDesired))
            idx = i;
        }
        Mon_ReportMsDesiredIdx = idx;
        // Walks IDDs 0 to 7 as the Mon devices; each connected one applies the new interval
        // through Cfg_SetNewReportMsDesired.
        for (int idd = 0, i = 0; i < Mon_NumDevice; ++idd, ++i) {
          BlueInfo bif = mActivity.BT_GetInfo(idd);
          if (bif.Connected) Mon_FromIdd(idd).Cfg_SetNewReportMsDesired();
        }
        Toaster.Show(mActivity, mHandler, "Changed report interval: " + Mon_Cfg.ReportMsMils[Mon_ReportMsDesiredIdx] + "ms", false);
        return "1";
      } else if ("A3_Mon_StartMagnCal".equals(key)) {
        if (!info.Connected) {
          return "0";
        }
        boolean succ = mon.BtCommand(Mon_Dev.Mon_BtCmdMagCal, false);
        if (succ) {
          long now = System.currentTimeMillis();
          // The movement hint is limited to one toast every 3 s, while the failure toast below is
          // always shown.
          if (now - CalToastTimeMs >= 3000) {
            CalToastTimeMs = now;
            Toaster.Show(mActivity, mHandler, "Move the device in a figure of '8'", false);
          }
          return "1";
        } else {
          Toaster.Show(mActivity, mHandler, "M[" + IDD_Pos + "].Cal: failed", false);
          return "0";
        }
      } else if ("A3_Emg_DataCount".equals(key)) {
        int cnt;
        // Both counts are read under the SensorDatas lock also held by DataClear and DataPump, so
        // their difference is consistent.
        synchronized (emg.SensorDatas) {
          cnt = emg.NumDataRead - emg.NumDataUsed;
        }
        return String.format("%d", cnt);
      } else if ("A3_Emg_DataClear".equals(key)) {
        synchronized (emg.SensorDatas) {
          // Marks every read block as used without removing it.
          emg.NumDataUsed = emg.NumDataRead;
        }
        return "1";
      } else if ("A3_Emg_DataPump".equals(key)) {
        synchronized (emg.SensorDatas) {
          int cnt = emg.NumDataRead - emg.NumDataUsed;
          // Returns the next unread block and advances, or "" when none remain. Each sample is 4
          // hex digits, as PumpValues hands numbers to Unity.
          if (cnt <= 0) return "";
          // Takes the block at NumDataUsed and advances the cursor while the lock is still held.
          short[] samples = (short[]) emg.SensorDatas[emg.NumDataUsed++];
          // Four bytes per sample, so a 10-sample block yields a 40-character string.
          byte[] hex = new byte[4 * samples.length];
          for (int i = 0; i < samples.length; ++i) Base16Crypto.EncodeInt(hex, 4 * i, 4, samples[i], false);
          return new String(hex);
        }
      } else if ("A3_Apr_Value".equals(key)) {
        // Values[0] is rounded to the nearest integer before formatting.
        return String.format("%d", Math.round(pux.Values[0]));
      } else if ("A3_Pus_Value".equals(key)) {
        return String.format("%d", Math.round(pus.Values[0]));
      } else if ("A3_Pul_Value".equals(key)) {
        return String.format("%d", Math.round(pul.Values[0]));
      } else {
        return "0";
      }
    }
  }

  /**
   * Stays null until the first A3_Property request fills it.
   */
  private HashMap<String, String> A3Props;
}
