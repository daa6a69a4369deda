package hdx;

public class HdxUtil {

	static {
		// Every native method below needs this library, loaded on first use of the class.
		System.loadLibrary("hdxutil");
	}

	/**
	 * 设置打印工具开关
	 * @param State
	 */
	public native static int SetPrinterPower(int State);

	/**
	 * 触发扫描
	 */
	public native static int TriggerScan();

	/**
	 * 关闭扫描
	 */
	public native static int PowerOffScan();

	/**
	 * 控制蜂鸣器
	 * @param nState
     */
	public native static int buzzerControl(int nState);

	/*切换串口功能*/
	public native static int SwitchSerialFunction(int mode);
}
