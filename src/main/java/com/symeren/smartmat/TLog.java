/*
 * Provides per-thread, call-depth-aware logging on top of android.util.Log. enter and leave push
 * and pop named zones on a TLog kept per thread id in all_tls, which every lookup locks; v, i, d,
 * w and e go through __log to __log_raw, which drops any level whose bit is set in suppress_bits.
 * With UseCompatLog true, the tag and indent of a line come from the call stack: CompatLogEx names
 * the calling class and method and indents by how deep the caller sits above this package's
 * outermost frame. Nothing is written when Config.logging is off.
 */
package com.symeren.smartmat;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.util.ArrayList;

public class TLog {

	/**
	 * Each Bit constant equals 1 shifted by the matching level index below (BitD = 1 << __D = 4),
	 * the same test __log_raw applies to suppress_bits, so suppress_bits = BitsLight silences v
	 * and i.
	 */
	static final int BitV = 1;
	static final int BitI = 2;
	static final int BitD = 4;
	static final int BitW = 8;
	static final int BitE = 16;
	static final int BitsHeavy = BitD | BitW | BitE;
	static final int BitsLight = BitV | BitI;
	static final int BitsEvery = BitsLight | BitsHeavy;

	static final int __V = 0;
	static final int __I = 1;
	static final int __D = 2;
	static final int __W = 3;
	static final int __E = 4;

	static int suppress_bits;

	private static boolean UseCompatLog;
	private final static LongSparseArray<TLog> all_tls = new LongSparseArray<TLog>();

	private ArrayList<LogZoneParams> args = new ArrayList<LogZoneParams>();
	long thread_id;
	private String tabs;

	static {
		UseCompatLog = true;
	}

	private TLog(long id) {
		thread_id = id;
		tabs = "";
	}

	private void __enter(String tag, boolean log_enterance) {
		LogZoneParams lzp = new LogZoneParams();
		lzp.log_enterance = log_enterance;
		lzp.log_tag = tag;
		args.add(lzp);
		tabs += "  ";
	}

	/**
	 * Must pair with an earlier __enter: removing from an empty args list throws.
	 */
	private void __leave() {
		args.remove(args.size() - 1);
		int n = tabs.length();
		if (n >= 2)
		{
			tabs = tabs.substring(0, n - 2);
		}
	}

	private String __tag() {
		if (args.size() > 0) {
			return args.get(args.size() - 1).log_tag;
		}

		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		int n = Helper.GetFirstPackageStack(stack);
		if (n >= 0) {
			return stack[n].getMethodName();
		}

		return Thread.currentThread().toString();
	}

	static void enter(String tag) {
		enter_ex(1, tag, true);
	}

	static void enter(String tag, boolean log_enterance) {
		enter_ex(1, tag, log_enterance);
	}

	/**
	 * level counts frames above enter_ex: enter passes 1 for itself, the 1 + below covers
	 * enter_ex, and CompatLogEx skips its own frame, so the tag names enter's caller.
	 */
	static void enter_ex(int level, String tag, boolean log_enterance) {
		if (!Config.logging) {
			return;
		}

		long tid = Thread.currentThread().getId();
		synchronized(all_tls) {
			TLog tl = all_tls.get(tid);
			if (tl == null) {
				tl = new TLog(tid);
				all_tls.put(tid, tl);
			}

			if (log_enterance) {
				if (UseCompatLog) {
					CompatLogEx(1 + level, __I, "{");
				} else {
					__log_raw(__I, tag, tl.tabs + "{");
				}
			}

			tl.__enter(tag, log_enterance);
		}
	}

	static void leave() {
		if (!Config.logging) {
			return;
		}

		long tid = Thread.currentThread().getId();
		synchronized(all_tls) {
			TLog tl = all_tls.get(tid);
			if (tl != null) {
				// The closing zone is read before __leave pops it, since its tag and log_enterance
				// flag decide whether a brace is written; that brace lands at the parent's indent
				// because tabs has already shrunk.
				LogZoneParams top = null;
				int n = tl.args.size();
				if (n > 0) {
					top = tl.args.get(n - 1);
				}
				tl.__leave();

				// (log displaying of previous zone, if configured)
				if (top != null && top.log_enterance) {
					if (UseCompatLog) {
						CompatLogEx(1, __I, "}");
					} else {
						__log_raw(__I, top.log_tag, tl.tabs + "}");
					}
				}
			}
		}
	}

	static void CompatLogEx(int level, int bit_level, String msg) {
		// For e("x") called from Foo.bar, stack[0] is CompatLogEx, so n is normally 0 and level
		// becomes 2 + 1 = 3, skipping CompatLogEx, __log and e, and the tag is "Foo.bar".
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		int n = Helper.GetFirstPackageStack(stack);
		if (n >= 0) {
			level += n + 1;
		}

		int b = 0;
		int k = Helper.GetFinalPackageStack(stack);
		if (k >= 0) {
			// b counts the frames below the outermost frame of this package, so framework entry
			// frames add no indent.
			b = (stack.length - 1) - k;
		}

		String maybe_tag;
		if (level < stack.length) {
			StackTraceElement e = stack[level];
			maybe_tag = Helper.GetSimpleClassName(e.getClassName()) + "." + e.getMethodName();
		} else {
			maybe_tag = Thread.currentThread().getName();
		}
		// indent by the remaining package stack depth
		n = stack.length - (level + b);
		// With 20 frames, level 3 and the outermost package frame at index 9, b is 10 and n = 20 -
		// 13 = 7, one space for each frame from the caller down to that outermost frame.
		if (n > 0) {
			StringBuilder sb = new StringBuilder(" ".length() * n + msg.length());
			int i = 0;
			while (i < n) {
				sb.append(" ");
				i++;
			}
			msg = sb.append(msg).toString();
		}

		__log_raw(bit_level, maybe_tag, msg);
	}

	static void CompatLog(int bit_level, String msg) {
		CompatLogEx(1, bit_level, msg);
	}

	// No thread-zone lookup/log prefixing
	static boolean __log_raw(int bit_level, String tag, String msg) {
		if (!Config.logging) {
			return false;
		}

		if ((suppress_bits & (1 << bit_level)) != 0) {
			return false;
		}

		if (bit_level == __V) {
			Log.v(tag, msg);
		} else if (bit_level == __I) {
			Log.i(tag, msg);
		} else if (bit_level == __D) {
			Log.d(tag, msg);
		} else if (bit_level == __W) {
			Log.w(tag, msg);
		} else if (bit_level == __E) {
			Log.e(tag, msg);
		} else {
			// Any level outside 0..4 is written to System.out with the tag in brackets.
			System.out.println("[" + tag + "]" + msg);
		}

		return true;
	}

	static boolean __log(int bit_level, String msg) {
		if (!Config.logging) {
			return false;
		}

		if ((suppress_bits & (1 << bit_level)) != 0) {
			return false;
		}

		if (UseCompatLog) {
			CompatLogEx(2, bit_level, msg);
			return true;
		}

		long tid = Thread.currentThread().getId();
		synchronized(all_tls) {
			TLog tl = all_tls.get(tid);
			if (tl == null) {
				tl = new TLog(tid);
				all_tls.put(tid, tl);
			}

			return __log_raw(bit_level, tl.__tag(), tl.tabs + msg);
		}
	}

	static boolean v(String msg) {
		return __log(__V, msg);
	}

	static boolean i(String msg) {
		return __log(__I, msg);
	}

	static boolean d(String msg) {
		return __log(__D, msg);
	}

	static boolean w(String msg) {
		return __log(__W, msg);
	}

	static boolean e(String msg) {
		return __log(__E, msg);
	}

	/**
	 * Produces text like "IOException at Loader.read+42, no space" from the innermost frame in
	 * this package; the location is left out when no frame is in the package, and the message when
	 * it is null or empty.
	 */
	static String getExceptionMessage(Throwable ex) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(ex.getClass().getSimpleName());

		StackTraceElement[] stack = ex.getStackTrace();
		int n = Helper.GetFirstPackageStack(stack);
		if (n >= 0) {
			StackTraceElement frame = stack[n];
			sb.append(" at ");
			sb.append(Helper.GetSimpleClassName(frame.getClassName()));
			sb.append(".");
			sb.append(frame.getMethodName());
			sb.append("+");
			sb.append(frame.getLineNumber());
		}

		String msg = ex.getMessage();
		if (msg != null && msg.length() > 0) {
			sb.append(", ");
			sb.append(ex.getMessage());
		}

		return sb.toString();
	}

	static String logException(Throwable ex) {
		String msg = getExceptionMessage(ex);
		if (Config.logging) {
			// The stack trace is printed only if e actually logged, so suppressing BitE silences
			// it as well.
			if (e(msg)) {
				ex.printStackTrace(System.out);
			}
		}

		return msg;
	}

	static class Helper {
		private static final String ThisClassName = TLog.class.getName();
		/**
		 * Frames are matched by prefix against this package name, so classes in subpackages count
		 * too.
		 */
		private static final String ThisPackageName = ThisClassName.substring(0, ThisClassName.lastIndexOf('.'));

		/**
		 * Nested classes keep their suffix: "a.b.TLog$Helper" gives "TLog$Helper".
		 */
		private static String GetSimpleClassName(String fully_qualified_classname) {
			int n = fully_qualified_classname.lastIndexOf('.');
			if (n < 0) {
				return fully_qualified_classname;
			}
			return fully_qualified_classname.substring(n + 1);
		}

		private static int GetFirstPackageStack(StackTraceElement[] stack) {
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().startsWith(ThisPackageName)) {
					return i;
				}
			}
			return -1;
		}

		private static int GetFinalPackageStack(StackTraceElement[] stack) {
			int i = stack.length - 1;
			while (i >= 0) {
				if (stack[i].getClassName().startsWith(ThisPackageName)) {
					return i;
				}

				i--;
			}
			return -1;
		}
	}
}
