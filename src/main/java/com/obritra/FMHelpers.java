package com.obritra;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.util.ArrayList;

/**
 * Helpers for the expansion files that the downloader library names and places.
 */
public class FMHelpers
{
	/**
	 * The full paths of the main and patch expansion files of the given versions that exist in the
	 * app's OBB folder, main first.
	 */
	public static String[] getAPKExpansionFiles(Context context, int mainVersion, int patchVersion)
	{
		// Missing files are left out, so the array holds zero, one or two paths, and an index
		// alone does not tell main from patch.
		ArrayList<String> files = new ArrayList<String>();
		addIfExists(context, files, Helpers.getExpansionAPKFileName(context, true, mainVersion));
		addIfExists(context, files, Helpers.getExpansionAPKFileName(context, false, patchVersion));
		return files.toArray(new String[files.size()]);
	}

	private static void addIfExists(Context context, ArrayList<String> files, String fileName)
	{
		String path = Helpers.generateSaveFileName(context, fileName);
		// isFile is false both for a missing path and for a folder of that name.
		if(new File(path).isFile())
			files.add(path);
	}
}
