// Stand-in for the zip_file library of the Play expansion-file tools (not served): a small
// replacement over java.util.zip that lists an archive's entries as its central directory records
// them and reads an entry's uncompressed bytes.
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
	public static final class ZipEntryRO
	{
		public final String mZipFileName;
		public final String mFileName;
		public final long mCRC32; // -1 if the directory records none
		public final long mCompressedLength;
		public final long mUncompressedLength;

		ZipEntryRO(String zipFileName, ZipEntry entry)
		{
			mZipFileName = zipFileName;
			mFileName = entry.getName();
			mCRC32 = entry.getCrc();
			mCompressedLength = entry.getCompressedSize();
			mUncompressedLength = entry.getSize();
		}

		public String getZipFileName()
		{
			return mZipFileName;
		}
	}

	private final ZipFile mZipFile;
	private final ZipEntryRO[] mEntries;

	public ZipResourceFile(String zipFileName) throws IOException
	{
		mZipFile = new ZipFile(zipFileName);
		ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		for (Enumeration<? extends ZipEntry> e = mZipFile.entries(); e.hasMoreElements(); )
			entries.add(new ZipEntryRO(zipFileName, e.nextElement()));
		mEntries = entries.toArray(new ZipEntryRO[0]);
	}

	public ZipEntryRO[] getAllEntries()
	{
		return mEntries.clone();
	}

	/** The uncompressed bytes of the entry named assetPath. */
	public InputStream getInputStream(String assetPath) throws IOException
	{
		ZipEntry entry = mZipFile.getEntry(assetPath);
		// A missing entry throws here, unlike the library's ZipResourceFile, which returns null.
		if (entry == null)
			throw new FileNotFoundException(assetPath + " is not in " + mZipFile.getName());
		return mZipFile.getInputStream(entry);
	}
}
