/*
 * Wraps the native endpoint detector. start runs log setup, init with the min and max thresholds,
 * open, noise detection and start in that order. stop runs stop, close and exit. Each chain halts
 * at the first non-zero native result and returns -1, leaving the stopped flag as it was. Between
 * them, detectData feeds samples to the detector, maps its return code onto the VAD constants in a
 * ProcessorResult, and writes a volume from 0 to 32 derived from the mean absolute amplitude.
 */
package com.qq.wx.voice.vad;

// 用于语音端点检测
public class VoiceDetectAPI 
{
	/*
	 * 语音端点检测结果
	 */
	public final static int QSR_VAD_NOTHING_DETECTED = 0; ///< 尚未检测到起点
	public final static int QSR_VAD_START_POINT_DETECTED = 1; ///< 已经检测到语音起点
	public final static int QSR_VAD_END_POINT_DETECTED = 2; ///< 已经检测到语音终点
	public final static int QSR_VAD_NO_SPEECH_DETECTED = 3; ///< 没有语音
	/**
	 * detectData never produces this value.
	 */
	public final static int QSR_VAD_PAUSE_DETECTED = 4; ///< 语音暂停
	
	/*
	 * 数据包标志
	 */
	public final static int QSR_DATA_FLAG_END	=	2;  ///< 这是最后一个数据包
	public final static int QSR_DATA_FLAG_START_END	=	3;
	
	
	/*
	 * 返回值定义
	 */
	public final static int QSR_RET_SUCCESS		=	0 ;	///< 0表示成功
	public final static int QSR_RET_FAIL		        =      -1 ;///< -1表示失败。

	/**
	 * 前端提供的音频处理结果
	 */
	public static class ProcessorResult  
	{
		public int vad_flag = QSR_VAD_NOTHING_DETECTED;  ///<检测到的端点情况
		/**
		 * detectData writes only vad_flag and volumn, so this field and loudly_flag keep these
		 * defaults.
		 */
		public int noisy_flag = QSR_NOT_NOISY_DETECTED; ///<噪音情况
		public int loudly_flag = QSR_NOT_TOO_LOUDLY_DETECT;     ///<大音量
		public int volumn = 0;                                 ///<音量
	}
	
	
	public final static int QSR_NOT_NOISY_DETECTED	    	=   256;    ///< 未检测到噪音，正常值
	public final static int QSR_TOO_NOISY_DETECT 		=	257;     ///< 检测到噪音
	public final static int QSR_NOT_TOO_LOUDLY_DETECT   	        =	512;     ///< 尚未检测到音量过大，正常值
	public final static int QSR_TOO_LOUDLY_DETECT  	        =  	513;     ///< 检测到音量过大
	
	/*************************** 语音检测参数 **********************************/
	private TRVADNative  vadNative=new TRVADNative();
	/**
	 * Both thresholds are passed to mfeInit on every start; the no-argument constructor uses
	 * 500000 and 10000000.
	 */
	private int mfeMinValue = 0;
	private int mfeMaxValue = 0;
	/**
	 * Starts true, becomes false only when start fully succeeds, and becomes true again only when
	 * stop fully succeeds.
	 */
	private boolean stopped = true;
	
	
	/**
	 * 加载WXVoice库
	 */
	static 
	{
		System.loadLibrary("WXVoice");
	}
	
	public VoiceDetectAPI(int min,int max)
	{
		mfeMinValue = min;
		mfeMaxValue = max;
	}
	public VoiceDetectAPI()
	{
		//语音切端 最小值 噪音值
		mfeMinValue = 500000;
		//语音切端 最大值 噪音值
		mfeMaxValue = 10000000;
	}
	/*********************************************************************** 
	 * 函数名称：start
	 * 功能描述：启动语音端点检测
	 * @return 0:成功 -1:失败
	 ***********************************************************************/
	public int start(boolean log)
	{
		int ret = 0;
		if(log)
		{
			// The log level is set only on request, before init.
			vadNative.mfeSetLogLevel(7);
		}
		
		// 声明MfeLib使用的资源
		ret = vadNative.mfeInit(mfeMinValue, mfeMaxValue);
		if(0==ret)
		{
			// 启动MFE模块
			ret = vadNative.mfeOpen();
		}
		
		if(0==ret)
		{
			ret = vadNative.mfeEnableNoiseDetection( true );
		}
		if(0==ret)
		{
			ret = vadNative.mfeStart();
		}
		
		// A failed step does not undo the earlier ones.
		if(ret==0)
		{
			stopped = false;
			return QSR_RET_SUCCESS;
		}
		
		return QSR_RET_FAIL;
	}
	
	public int start()
	{
		return start(false);
	}
	
	/*********************************************************************** 
	 * 函数名称： stop
	 * 功能描述： 终止语音端点检测
	 * @return 0:成功 -1:失败
	 ***********************************************************************/
	public int stop()
	{
		// 停止MFE模块
		int ret = vadNative.mfeStop();
		
		if(0==ret)
		{
			// 关闭MFE模块
			ret = vadNative.mfeClose();
		}
		
		
		if(0==ret)
		{
			ret = vadNative.mfeExit();
		}
		
		if(ret==0)
		{
			stopped = true;
			return QSR_RET_SUCCESS;
		}
		return QSR_RET_FAIL;
	}
	


	/*********************************************************************** 
	 * 函数名称：detectData
	 * 功能描述：检测语音端点并计算音量，结果写入res
	 ***********************************************************************/
	public synchronized void detectData(short[] in, int size, ProcessorResult res )
	{
		// Any invalid argument returns without touching res.
		if(res == null)
			return;
		if(in==null)
			return;
		if(size<=0)
			return;
		
		// Native codes 1 to 3 map onto the constants of the same value, while 0, 4 and any other
		// code become QSR_VAD_NOTHING_DETECTED.
		switch(vadNative.mfeSendData(in, size))
		{
		case 1:
			res.vad_flag=QSR_VAD_START_POINT_DETECTED;
			break;
		case 2:
			res.vad_flag=QSR_VAD_END_POINT_DETECTED;
			break;
		case 3:
			res.vad_flag=QSR_VAD_NO_SPEECH_DETECTED;
			break;
		case 0:
		default:
			res.vad_flag=QSR_VAD_NOTHING_DETECTED;
			break;
		}
		
		
		// 计算平均幅度并换算为音量
		double volume = 0.0;
		{
			int sum = 0;
			for(int i = 0;i<size;i++)
			{
				// sqrt(x*x) gives |x|, and the int product cannot overflow since 32768² =
				// 1073741824. Each sample's share |x|/size is truncated before it is added. For
				// example, 160 samples of amplitude 1000 add 6 each (6.25 truncated), so sum is
				// 960.
				sum+=(int)(Math.sqrt(in[i]*in[i])/size);
			}
			
			// Sums below 30 count as silence.
			if(sum<30)
			{
				//小于30就当做无声
				volume = 0.0;
			}
			else if(sum>12767)
			{
				volume = 32.0;
			}
			else
			{
				// Maps 30 to 12767 linearly onto 0 to 32. For example, sum 960 gives 930/12737*32
				// ≈ 2.34.
				volume = (sum-30.0)/12737.0*32.0;
			}
		}
		// The cast truncates, so 2.34 is stored as 2.
		res.volumn=(int)volume;
	}
	
	
	public boolean IsStop()
	{
		// Reflects only the last fully successful start or stop.
		return stopped;
	}
}
