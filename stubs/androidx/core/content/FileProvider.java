// Stand-in for androidx.core's FileProvider, written for this project (androidx is not served by
// the registries here). getUriForFile names a file by the first root of the provider's paths
// resource (meta-data android.support.FILE_PROVIDER_PATHS) that holds it:
// content://authority/root-name/relative-path. The provider opens such a URI read-only.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to resolve " + file, e);
		}
		for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
			String rootPath = root.getValue().getPath();
			if (path.equals(rootPath) || path.startsWith(rootPath + "/")) {
				Uri.Builder uri = new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey());
				for (String segment : path.substring(rootPath.length()).split("/")) {
					if (!segment.isEmpty()) {
						uri.appendPath(segment);
					}
				}
				return uri.build();
			}
		}
		throw new IllegalArgumentException("Failed to find configured root that contains " + path);
	}

	private static Map<String, File> roots(Context context, String authority) {
		Map<String, File> roots = new LinkedHashMap<>();
		ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null) {
			throw new IllegalArgumentException("No provider for authority " + authority);
		}
		try (XmlResourceParser parser = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
			while (parser != null && parser.next() != XmlResourceParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlResourceParser.START_TAG) {
					continue;
				}
				File base = null;
				switch (parser.getName()) {
					case "files-path":
						base = context.getFilesDir();
						break;
					case "cache-path":
						base = context.getCacheDir();
						break;
					case "external-files-path":
						base = context.getExternalFilesDir(null);
						break;
					default:
						break;
				}
				if (base != null) {
					String name = parser.getAttributeValue(null, "name");
					String path = parser.getAttributeValue(null, "path");
					roots.put(name, new File(base, path == null ? "." : path).getCanonicalFile());
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to read the paths of " + authority, e);
		}
		return roots;
	}

	private File fileFor(Uri uri) throws FileNotFoundException {
		String root = uri.getPathSegments().get(0);
		File base = roots(getContext(), uri.getAuthority()).get(root);
		if (base == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return new File(base, uri.getPath().substring(root.length() + 2));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode is ignored and the file is always opened read-only. androidx's FileProvider
		// honours write modes such as "w" and "rw".
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Here only .csv gets its own type. androidx looks the extension up in MimeTypeMap.
		return uri.getPath().endsWith(".csv") ? "text/csv" : "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// androidx returns a cursor with the file's display name and size, but this stub returns
		// null.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read-only provider");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// androidx deletes the file and returns 1 or 0, but this stub throws.
		throw new UnsupportedOperationException("Read-only provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only provider");
	}
}
