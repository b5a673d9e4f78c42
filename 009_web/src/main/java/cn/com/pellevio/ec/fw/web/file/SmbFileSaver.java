/*
 * Stores files under rootPath/firstSubPath in two levels of numbered folders, for example
 * root/0/3/7/uuid.jpg, with up to 30000 entries per folder. afterPropertiesSet must run after the
 * setters. It walks down to the highest-numbered folder at each level, makes that the working
 * folder and counts its entries. checkAndGetStorage is synchronized, so it serializes counter
 * updates and rollover to fresh folders. saveFile moves the source there under a UUID name and
 * returns its path relative to rootPath, using forward slashes.
 */
package cn.com.pellevio.ec.fw.web.file;

import cn.com.pellevio.ec.fw.common.exception.SystemException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.regex.Matcher;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;

/**
 * 以smb文件协议，把文件保存在smb服务对应的磁盘。<br>
 */
public class SmbFileSaver implements FileSaver , InitializingBean {

	/**
	 * Caps both the files in a leaf folder and the subfolders in each parent.
	 */
	private static final int MAX_FILES_PER_FOLDER = 30000;
	/**
	 * Number of numbered levels below firstSubPath.
	 */
	private static final int CHILD_FOLDER_DEPTH = 2;
	
	private static final FolderComparator FOLDER_COMPARATOR = new FolderComparator();
	private static final String DEFAULT_FIRST_SUB_PATH = "0";

	//根目录，文件保存需要在该目录下
	private File rootPath;
	
	//根目录下第一层子目录名称
	private String firstSubPath = DEFAULT_FIRST_SUB_PATH;
	
	//当前工作目录
	private File workingFolder;
	//当前工作目录下已存在的文件个数
	private int workingFileCount;
	
	/**
	 * mkdirs also creates any missing parents of the root.
	 */
	public void setRootPath(String rootPath) {
		this.rootPath = new File(rootPath);
		if( ! this.rootPath.exists() ) {
			this.rootPath.mkdirs();
		}
	}
	
	public void setFirstSubPath(String firstSubPath) {
		this.firstSubPath = firstSubPath;
	}

	@Override
	public String saveFile(File src , String suffix) {
		try {
			File target = checkAndGetStorage(suffix);
			// For example, root "/data" and target "/data/0/2/5/x.jpg" give the sub-path
			// "0/2/5/x.jpg"; backslashes become "/", so the result is "/0/2/5/x.jpg".
			Path targetPath = target.toPath();
			// A move, not a copy: the source file is gone afterwards.
			Files.move(src.toPath(), targetPath , StandardCopyOption.REPLACE_EXISTING);
			
			
			//根据rootPath 相对路径产生的
			return  "/"+ targetPath.subpath(rootPath.toPath().getNameCount(), targetPath.getNameCount()).toString().replaceAll("\\\\", Matcher.quoteReplacement("/"));
			
		} catch (IOException e) {
			throw new SystemException(e.getMessage() , e);
		}
	}
	
	/**
	 *<p>Description:检查获取可用的文件存储处<p> 
	 *@param suffix
	 *@return
	 */
	protected synchronized File checkAndGetStorage(String suffix) {
		// When the leaf is full, i=0 checks its parent; if that has room, one new leaf is created.
		// Otherwise i=1 checks the grandparent and creates a new middle folder plus a new leaf. If
		// both levels are full, it throws.
		if(workingFileCount >= MAX_FILES_PER_FOLDER) {
			for(int i=0 ; i<CHILD_FOLDER_DEPTH ; ++i) {
				File parentFolder = workingFolder.getParentFile();
				int parentChildCount = getChildCount(parentFolder);
				//如果父层小于最大文件数 向子层遍历父的最大子
				if(parentChildCount < MAX_FILES_PER_FOLDER) {
					for(int j=0; j<i+1; ++j) {
						workingFolder = createMaxChildFolder(parentFolder);
						parentFolder = workingFolder;
					}
					// Starts at 1 because the file returned next is the first in the new leaf.
					workingFileCount = 1;
					
					return new File(workingFolder , generateFileName(suffix));
				}
				else {
					workingFolder = parentFolder;
				}
			}
			
			throw new SystemException("Folder [" + rootPath.getAbsolutePath() + "] is full!");
		}
		else {
			// The count rises when a name is handed out, before saveFile moves the file.
			workingFileCount++;
			return new File(workingFolder, generateFileName(suffix));
		}
	}
	
	protected String generateFileName(String suffix) {
		return UUID.randomUUID().toString()+suffix;
	}

	/**
	 *<p>Description:初始化工作文件路径<p> 
	 * @throws Exception
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// An empty setting falls back to "0".
		if(StringUtils.isEmpty(firstSubPath)) {
			firstSubPath = DEFAULT_FIRST_SUB_PATH;
		}
		
		File currentFolder = new File(rootPath, firstSubPath);
		if(! currentFolder.exists()) {
			currentFolder.mkdir();
		}
		
		for(int i=0 ; i<CHILD_FOLDER_DEPTH ; ++i) {
			currentFolder = getMaxChildFolder(currentFolder);
		}
		
		workingFolder = currentFolder;
		// Counting the existing entries lets filling resume where an earlier run stopped.
		workingFileCount = getChildCount(currentFolder);
		
	}
	
	
	protected File getMaxChildFolder(File parentFolder) {
		String[] childFolders = parentFolder.list();
		if(childFolders == null || childFolders.length == 0) {
			return createChildFolder(parentFolder, 0);
		}
		else {
			// The sort is numeric, so "10" follows "9"; any entry whose name is not a number makes
			// Integer.valueOf throw.
			Arrays.sort(childFolders , FOLDER_COMPARATOR);
			return new File(parentFolder , childFolders[childFolders.length-1]);
		}
	}
	
	protected File createMaxChildFolder(File parentFolder) {
		String[] childFolders = parentFolder.list();
		// The new folder is named by the child count, so children 0..4 give "5"; this relies on
		// the children being named 0 to n-1.
		return createChildFolder(parentFolder , childFolders.length);
	}
	
	protected File createChildFolder(File parent , int index) {
		File childFolder = new File(parent , String.valueOf(index));
		if( ! childFolder.exists() ) {
			childFolder.mkdir();
		}
		return childFolder;
	}
	
	protected int getChildCount(File folder) {
		String[] childs = folder.list();
		// list returns null when the path is not a directory or cannot be read.
		if(childs == null) {
			return 0;
		}
		return childs.length;
	}
	
	private static class FolderComparator implements Comparator<String> {
		@Override
		public int compare(String o1, String o2) {
			return Integer.valueOf(o1).compareTo(Integer.valueOf(o2));
		}
	}

}
