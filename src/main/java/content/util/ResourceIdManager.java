/*
 * Eager singleton: init must run before getId. getId splits a name such as "string.fvalue" at its
 * first dot and loads the nested class rClassName$string. It then reads that class's static int
 * field. Any failure, including a name with no dot, is logged and returns 0.
 */
package content.util;

//通过反射读取R类中的资源id，如 getId("layout.verify_activity")
public class ResourceIdManager {

	public static final String LOG_TAG = "ResourceIdManager";

	private static ResourceIdManager instance = new ResourceIdManager();

	private String rClassName;

	private ResourceIdManager() {
	}

	public static ResourceIdManager getInstance() {
		return instance;
	}

	public void init(String rClassName) {
		this.rClassName = rClassName;
	}

	public int getId(String name) {
		int dot = name.indexOf('.');
		try {
			Class<?> type = Class.forName(rClassName + "$" + name.substring(0, dot));
			return type.getField(name.substring(dot + 1)).getInt(null);
		} catch (Exception e) {
			Log.e(LOG_TAG, "no resource " + name + " in " + rClassName);
			return 0;
		}
	}
}
