/*
 * Turns the telephony service's cell objects into id strings and signal numbers. getAllCellInfo
 * and getCellLocation return the raw objects typed as Object, and getCellId and getSignal test
 * each object's class to read it. An id is built only when every field it needs is known;
 * otherwise the result is null. getTelephony reaches the telephony interface by reflection.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

/**
 * Cell ids and signals from the telephony service's cell data (CellInfo, CellLocation or a
 * neighbouring cell), in one form: "GSM:lac.cid", "LTE:tac.ci", "CDMA:sid.nid.bid"; null for a
 * cell without an id.
 */
public class CellInfoHelper
{
	private static TelephonyManager telephony(Context context)
	{
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// the cells the phone sees (a List of CellInfo), null when it can't tell
	public static Object getAllCellInfo(Context context)
	{
		TelephonyManager tm = telephony(context);
		// A null TelephonyManager gives null here rather than a failure.
		return tm == null ? null : tm.getAllCellInfo();
	}

	// the current cell, null when unknown
	public static Object getCellLocation(Context context)
	{
		TelephonyManager tm = telephony(context);
		return tm == null ? null : tm.getCellLocation();
	}

	public static String getCellId(Object cell)
	{
		if (cell instanceof CellInfoGsm) {
			CellIdentityGsm id = ((CellInfoGsm) cell).getCellIdentity();
			// lac 1234 and cid 5678 give GSM:1234.5678, while a cid of -1 gives null.
			return gsm(id.getLac(), id.getCid());
		}
		if (cell instanceof CellInfoWcdma) {
			CellIdentityWcdma id = ((CellInfoWcdma) cell).getCellIdentity();
			// WCDMA cells also use the GSM: prefix, so a GSM cell and a WCDMA cell with the same
			// lac and cid give the same id.
			return gsm(id.getLac(), id.getCid());
		}
		if (cell instanceof CellInfoLte) {
			CellIdentityLte id = ((CellInfoLte) cell).getCellIdentity();
			// LTE uses the tracking area code and the cell identity where GSM uses lac and cid.
			return known(id.getTac()) && known(id.getCi()) ? "LTE:" + id.getTac() + "." + id.getCi() : null;
		}
		if (cell instanceof CellInfoCdma) {
			CellIdentityCdma id = ((CellInfoCdma) cell).getCellIdentity();
			// All three ids must be known: sid 4, nid 2 and bid 77 give CDMA:4.2.77.
			return cdma(id.getSystemId(), id.getNetworkId(), id.getBasestationId());
		}
		// The CellLocation and NeighboringCellInfo kinds are read the same way and give the same
		// strings as the CellInfo kinds.
		if (cell instanceof GsmCellLocation)
			return gsm(((GsmCellLocation) cell).getLac(), ((GsmCellLocation) cell).getCid());
		if (cell instanceof CdmaCellLocation) {
			CdmaCellLocation c = (CdmaCellLocation) cell;
			return cdma(c.getSystemId(), c.getNetworkId(), c.getBaseStationId());
		}
		if (cell instanceof NeighboringCellInfo)
			return gsm(((NeighboringCellInfo) cell).getLac(), ((NeighboringCellInfo) cell).getCid());
		return null;
	}

	// the signal in dBm (a neighbour's in ASU), 0 when unknown
	public static int getSignal(Object cell)
	{
		if (cell instanceof CellInfoGsm)
			return ((CellInfoGsm) cell).getCellSignalStrength().getDbm();
		if (cell instanceof CellInfoWcdma)
			return ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
		if (cell instanceof CellInfoLte)
			return ((CellInfoLte) cell).getCellSignalStrength().getDbm();
		if (cell instanceof CellInfoCdma)
			return ((CellInfoCdma) cell).getCellSignalStrength().getDbm();
		if (cell instanceof NeighboringCellInfo)
			return ((NeighboringCellInfo) cell).getRssi();
		return 0;
	}

	// the telephony service's own interface, null when it can't be reached
	public static ITelephony getTelephony(Context context)
	{
		try {
			// getITelephony is a private TelephonyManager method, so it is found with
			// getDeclaredMethod and made accessible first.
			Method m = TelephonyManager.class.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			return (ITelephony) m.invoke(telephony(context));
		}
		catch (Exception e) {
			// Any failure is logged and gives null, whether the method is missing, the manager is
			// null or the call is refused.
			Logger.warn("CellInfoHelper", "getTelephony: " + e);
			return null;
		}
	}

	private static boolean known(int v)
	{
		// Both Integer.MAX_VALUE and -1 count as unknown field values.
		return v != Integer.MAX_VALUE && v != -1;
	}

	private static String gsm(int lac, int cid)
	{
		return known(lac) && known(cid) ? "GSM:" + lac + "." + cid : null;
	}

	private static String cdma(int sid, int nid, int bid)
	{
		return known(sid) && known(nid) && known(bid) ? "CDMA:" + sid + "." + nid + "." + bid : null;
	}
}
