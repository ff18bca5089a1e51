/*
 * Stand-in for the native engine's vCard records, behind TalrevanVCardData's native methods; the
 * engine library cannot be had here. A jid's vCard names one file in the app's files directory,
 * which holds that jid's avatar picture when one is set.
 */
package com.talrevan;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = TalrevanVCardData.class, isInAndroidSdk = false)
public class ShadowTalrevanVCardData {

	private static final Map<Long, String> fileNames = new ConcurrentHashMap<>();
	private static final Map<String, Long> pointers = new ConcurrentHashMap<>();
	private static final AtomicLong nextPtr = new AtomicLong(1);

	/** The vCard of a jid; its file may not exist. */
	static TalrevanVCardData of(Context context, String jid) {
		String name = new File(context.getFilesDir(),
				"vcard_" + jid.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9@._-]", "_")).getAbsolutePath();
		long ptr = pointers.computeIfAbsent(name, n -> {
			long p = nextPtr.getAndIncrement();
			fileNames.put(p, n);
			return p;
		});
		return new TalrevanVCardData(ptr);
	}

	static String fileName(long ptr) {
		String name = fileNames.get(ptr);
		return name == null ? "" : name;
	}

	@Implementation
	protected String GetFileNameNative(long nativePtr) {
		return fileName(nativePtr);
	}
}
