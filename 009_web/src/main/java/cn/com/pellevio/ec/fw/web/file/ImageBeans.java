/*
 * Saves images and makes resized copies whose size comes from a zip argument such as "20" (width
 * only) or "20_10" (width and height). Both handler overloads parse the argument with
 * transferModel into an ImageModel. They then call the injected converter's zoom with one or two
 * sizes, depending on whether the height is zero. The stream variant first copies the input to a
 * temp file in the directory. The name variant checks that both source and target resolve inside
 * the base folder.
 */
package cn.com.pellevio.ec.fw.web.file;

import cn.com.pellevio.ec.fw.common.exception.SystemException;
import cn.com.pellevio.ec.fw.common.image.ImageConvertor;
import cn.com.pellevio.ec.fw.common.util.FileUtils;
import cn.com.pellevio.ec.fw.common.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

public class ImageBeans {
	@Resource
	private ImageConvertor imageConvertor;
	
	
	/**
	 * 把输入流保存为临时图片，并按压缩参数生成压缩图片
	 * inputstream 源
	 * zipArg 压缩参数 例如:20_10 或 20
	 * directory 目录
	 * return 返回map 有输入图片和输出图片的文件名
	 * @return
	 * @throws Exception 
	 */
	public Map<String , String> handler(InputStream input , String suffix , String zipArgs , File directory) throws Exception{
		Map<String , String> map = new HashMap<String, String>();
		// mkdir creates only the last level, so the parent of directory must already exist.
		if( ! directory.exists()) {
			directory.mkdir();
		}
		// If copyToTemp returns null, the map comes back empty.
		File src = FileUtils.copyToTemp(input , suffix , directory);
		if(src != null) {
			map.put("src",src.getName());
			if(zipArgs != null && !"".equals(zipArgs)) {
				String srcName = src.getName();
				// Only the size is used here; the target gets a fresh temp name from createTemp,
				// not the derived name.
				ImageModel model = transferModel(srcName, zipArgs);				
				File target = FileUtils.createTemp(suffix , directory);
				if(model != null) {
					if(model.getHeight() != 0 ) {
						imageConvertor.zoom(src, target, model.getWidth(), model.getHeight());
					}else {
						imageConvertor.zoom(src, target, model.getWidth());
					}
				}
				map.put("target", target.getName());
			}
		}
		return map;
	}
	
	/**
	 * 按压缩参数压缩指定图片
	 * srcName 源图片名
	 * zipArg 压缩参数 例如:20
	 * targetPath 目录
	 * return 压缩后的图片文件名
	 * @return
	 */
	public String handler(String srcName , String zipArgs , String targetPath) {

		File baseFolder = new File(targetPath);
		// targetPath is joined by plain concatenation, so it must end with a separator, as in
		// "/img/" + "a/b.jpg".
		File src = new File(targetPath+srcName);
		// Canonical paths resolve names such as "../x.jpg", so a source outside the base folder is
		// rejected.
		if(!isInsideFolder(baseFolder, src)) {
			throw new IllegalArgumentException("Invalid image name: " + srcName);
		}
		String tmp = "";
		// Keeps the sub-folder part of srcName, so "a/b.jpg" gives tmp "a/" and the copy lands
		// beside its source.
		if(StringUtils.isNotEmpty(srcName) && srcName.lastIndexOf("/") >= 0) {
			tmp = srcName.substring(0,srcName.lastIndexOf("/")+1);
		}
		
		// For example, "b.jpg" with "20_10" gives the name "b_20_10.jpg", width 20 and height 10.
		ImageModel image = this.transferModel(src.getName(), zipArgs);
		targetPath = targetPath + tmp;
		
		File targetFile = new File(targetPath+image.getImageName());
		// The target name includes zipArgs, so it is checked again.
		if(!isInsideFolder(baseFolder, targetFile)) {
			throw new IllegalArgumentException("Invalid image name: " + image.getImageName());
		}

		try {
			if(image.getHeight() != 0 ) {
				imageConvertor.zoom(src, targetFile, image.getWidth(), image.getHeight());
			}else {
				imageConvertor.zoom(src, targetFile, image.getWidth());
			}
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}
		// Returns the bare file name, without the sub-folder prefix.
		return image.getImageName();
	}
	
	/**
	 * A height of 0 marks a width-only zoom.
	 */
	class ImageModel {
		private int width; //默认压缩目标宽
		private int height;	//默认压缩目标高
		private String imageName;
		
		
		ImageModel(){
			this.height = 0;
		}
		
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}

		public String getImageName() {
			return imageName;
		}

		public void setImageName(String imageName) {
			this.imageName = imageName;
		}
		
		
	}
	
	private static boolean isInsideFolder(File baseFolder, File file) {
		try {
			String basePath = baseFolder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator keeps "/img2" from matching base "/img"; a path equal to the
			// base itself also fails.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside.
			return false;
		}
	}
	
	private ImageModel transferModel(String srcName , String zipArg) {

		ImageModel model = new ImageModel();
		if(srcName != null && ! "".equals(srcName)) {
			// The split uses the first dot, so "a.b.jpg" with "20" becomes "a_20.b.jpg"; a name
			// with no dot makes substring throw.
			String prefix = srcName.substring(0,srcName.indexOf("."));
			String suffix = srcName.substring(srcName.indexOf("."));
			
			String targetName = prefix+"_"+zipArg+suffix;
			model.setImageName(targetName);
			
		}
		if(zipArg != null && !"".equals(zipArg)) {		
			if (zipArg.contains("_")) {
				// "20_10" splits into "20" and "10"; non-numeric parts make Integer.valueOf throw
				// NumberFormatException.
				String args[] = zipArg.split("_");
				if(args != null && args.length > 0 ) {
					model.setWidth(Integer.valueOf(args[0]));
					model.setHeight(Integer.valueOf(args[1]));
				}
			}else {
				model.setWidth(Integer.valueOf(zipArg));
			}
		}
		return model;
	}
	
	/**
	 * A path that does not exist is left alone.
	 */
	public void delTemp(String fileName) {
		File f = new File(fileName);
		if(f.exists()) {
			f.delete();
		}
	}
}
