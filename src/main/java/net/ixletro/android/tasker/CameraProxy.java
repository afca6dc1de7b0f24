/*
 * Wraps android.hardware.Camera for the photo action. Static calls find a camera by its facing,
 * open it, and read its parameters to list picture or video sizes and feature modes. Mode values
 * are mapped to and from their labels through parallel value and label tables. Each reader returns
 * null or an empty result instead of throwing when there is no camera.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cameras for the photo action (code 101): which camera faces where, and what it supports
 * (picture sizes "WxH", flash, focus, white balance and scene modes), with the labels of those
 * values (ActionRegistry's label tables, in the order of their value tables).
 */
public class CameraProxy
{
	// the index of the first camera facing that way (0 back, 1 front), or -1
	public static int getCameraIndex(int facing)
	{
		// One CameraInfo is reused and refilled by each getCameraInfo call.
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return i;
		}
		return -1;
	}

	// null (logged) when it can't be opened
	public static Camera open(int index, String tag, String where)
	{
		try
		{
			// Camera.open throws when the camera is in use or missing. The caller owns any camera
			// returned here and must release it.
			return Camera.open(index);
		}
		catch (RuntimeException e)
		{
			Logger.warn(tag, where + ": open camera " + index + ": " + e);
			return null;
		}
	}

	private static Camera.Parameters parameters(Camera camera)
	{
		try
		{
			// getParameters can throw on a released camera, and that also gives null.
			return camera == null ? null : camera.getParameters();
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	// "WxH", smallest first; empty without a camera
	public static String[] getPictureSizes(Camera camera, boolean video)
	{
		Camera.Parameters p = parameters(camera);
		List<Camera.Size> sizes = p == null ? null : video ? p.getSupportedVideoSizes() : p.getSupportedPictureSizes();
		if (sizes == null)
			return new String[0];
		// The list is sorted on a copy, so the camera's own list stays as it was. List.sort is
		// stable, so sizes of equal area keep the camera's order. 640x480 (307,200) comes before
		// 1280x720 (921,600).
		List<Camera.Size> sorted = new ArrayList<>(sizes);
		sorted.sort((a, b) -> Integer.compare(a.width * a.height, b.width * b.height));
		String[] names = new String[sorted.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = sorted.get(i).width + "x" + sorted.get(i).height;
		return names;
	}

	// the size as the camera names it, or null when it has no such size
	public static String findSize(String size, String[] sizes)
	{
		// Lower-casing and removing spaces lets " 1280 X 720 " find 1280x720.
		String wanted = size.trim().toLowerCase().replace(" ", "");
		for (String s : sizes)
			if (s.equals(wanted))
				return s;
		return null;
	}

	// the values the camera supports for the feature; null without a camera
	public static List<String> getSupportedValues(CameraFeature feature, Camera camera, boolean video)
	{
		Camera.Parameters p = parameters(camera);
		if (p == null)
			return null;
		List<String> values;
		switch (feature)
		{
		case Flash: values = p.getSupportedFlashModes(); break;
		case Focus: values = p.getSupportedFocusModes(); break;
		case White: values = p.getSupportedWhiteBalance(); break;
		default: values = p.getSupportedSceneModes(); break;
		}
		// The list is a copy, so callers may change it. A null from the camera means it does not
		// support the feature.
		return values == null ? null : new ArrayList<>(values);
	}

	// the labels of the values, in their order; a value without a label is left out
	public static Collection<String> getLabels(Resources res, List<String> values, int[] labelIds, String[] allValues)
	{
		List<String> labels = new ArrayList<>();
		for (String value : values) {
			// labelIds must run parallel to allValues: the label of allValues[k] is labelIds[k].
			int index = Utils.indexOf(value, allValues);
			if (index != -1)
				labels.add(StringResources.getString(res, labelIds[index]));
		}
		return labels;
	}

	// the index (in allValues) of the value with that label, or -1
	public static int getValue(Resources res, String label, String[] allValues)
	{
		// The label table is picked by identity (==) of the array, so allValues must be one of
		// ActionRegistry's own value arrays. Any other array is read with sceneLabels.
		int[] labelIds = labelsOf(allValues);
		for (int i = 0; i < allValues.length; i++)
			if (StringResources.getString(res, labelIds[i]).equals(label))
				return i;
		return -1;
	}

	private static int[] labelsOf(String[] values)
	{
		if (values == ActionRegistry.flashValues)
			return ActionRegistry.flashLabels;
		if (values == ActionRegistry.focusValues)
			return ActionRegistry.focusLabels;
		if (values == ActionRegistry.whiteValues)
			return ActionRegistry.whiteLabels;
		return ActionRegistry.sceneLabels;
	}
}
