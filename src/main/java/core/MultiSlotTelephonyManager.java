/*
 * Decides whether two SIM slots are both ready by calling a getSimState(int) method on
 * TelephonyManager through reflection. Each slot is checked separately, and any failure counts as
 * not ready. A static helper prints every public method of the device's TelephonyManager class,
 * with its declaring class, to standard output.
 */
package core;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class MultiSlotTelephonyManager {

    private Context ctx;
    private TelephonyManager tm;

    public MultiSlotTelephonyManager() {
        ctx = AntiSpyApplication.getContext();
        tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isDualSIM() {
        boolean s1 = isSimReady(0);
        boolean s2 = isSimReady(1);
        // True only when slots 0 and 1 both report SIM_STATE_READY; a device whose class lacks the
        // method gives false.
        return s1 && s2;
    }

    private boolean isSimReady(int slot) {
        boolean flag = false;
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String methodName = "getSimState";

            // Uses the runtime class of the manager, which can be a device-specific subclass, so
            // getMethod also finds public methods that subclass adds.
            Class<?> telephonyClass = Class.forName(tm.getClass().getName());
            Class<?>[] parameter = new Class[1];
            parameter[0] = int.class;
            Method getSimState = telephonyClass.getMethod(methodName, parameter);

            Object[] obParameter = new Object[1];
            obParameter[0] = slot;
            Object state = getSimState.invoke(tm, obParameter);

            if (state != null) {
                // The boxed result is read back through its text and compared with
                // SIM_STATE_READY. A failure in the lookup, the invocation or the parsing lands in
                // the catch and leaves flag false.
                int simState = Integer.parseInt(state.toString());
                flag = simState == TelephonyManager.SIM_STATE_READY;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public static void printTelephonyManagerMethodNamesForThisDevice(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<?> telephonyClass;
        try {
            telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method[] methods = telephonyClass.getMethods();
            for (int idx = 0; idx < methods.length; idx++) {
                System.out.println("\n" + methods[idx] + " declared by " + methods[idx].getDeclaringClass());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
