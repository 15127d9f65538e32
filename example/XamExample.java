import com.vallaza.xam.IXamAdapter;
import com.vallaza.xam.XamAdapterFactory;
import com.vallaza.xam.constants.StringConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores a file in a store folder through the XAM stand-in, reads it back into an output folder
 * and deletes it. Arguments: store folder, file, output folder.
 */
public class XamExample {
	public static void main(String[] args) throws Exception {
		Map<String,String> host = new HashMap<String,String>();
		host.put(StringConstants.STORAGE_TYPE, "1");
		host.put(StringConstants.VIM_TYPE, "centera_vim");
		host.put(StringConstants.XRI_SUFFIX, args[0]);
		IXamAdapter adapter = XamAdapterFactory.getAdapter(host);

		File file = new File(args[1]).getAbsoluteFile();
		Map<String,String> props = new HashMap<String,String>();
		props.put("owner", "example");
		System.out.println("checkConnection: " + adapter.checkConnection());
		String xuid = adapter.storeFile(file.getParent(), file.getName(), props);
		System.out.println("storeFile: " + xuid);
		System.out.println("exists: " + adapter.exists(xuid));
		System.out.println("getAllProperties: " + adapter.getAllProperties(xuid));
		System.out.println("retreiveFile: " + adapter.retreiveFile(xuid, args[2]));
		System.out.println("delete: " + adapter.delete(xuid));
		System.out.println("exists: " + adapter.exists(xuid));
	}
}
