package content.util;

//MultiDownLoadManager的下载回调
public interface ProgressCallBack {
	//下载的百分比
	void updateProgress(float percent);

	//最近一秒的下载速度，KB/s
	void updateSpeed(float speed);

	//MultiDownLoadManager.DOWN_LOAD_SUCCESS 或 DOWN_LOAD_ERROR
	void downFinished(int result);
}
