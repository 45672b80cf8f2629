/*
 * A single static, mutable path that any class can read or overwrite.
 */
package content.def;

public class AppEntryConst {
	//SD卡上存放游戏资源的目录，以"/"结尾，由VerifyActivity在启动时设置
	public static String FILE_PATH;
}
