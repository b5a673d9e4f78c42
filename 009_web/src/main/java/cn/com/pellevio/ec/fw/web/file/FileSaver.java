package cn.com.pellevio.ec.fw.web.file;

import java.io.File;

/**
 * 文件存储接口<br>
 */
public interface FileSaver {

	/**
	 * 保存指定文件<br>
	 *
	 * @param src 要保存的文件
	 * @param suffix 文件扩展名，必须以点开头
	 * @return 返回保存文件相对于根路径的路径名
	 */
	String saveFile(File src, String suffix);
	
}
