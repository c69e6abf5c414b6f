/*
 * Stores one downloadable course package, which xUtils DbUtils maps to the CourseInfo2 table with
 * ID as primary key. It joins catalog data (names and IDs for edition, grade, stage, subject and
 * term) with local download state: zip path, unzip name, URL, byte progress, version, MD5 and zip
 * status. copy refreshes only the catalog part, and clearDownInfo resets progress. equals and
 * hashCode use ID alone, so two instances with the same ID count as one course in collections.
 */
package com.king.naturally.spell.bean;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.util.Objects;

/**
 * The table name differs from the class name; changing it makes DbUtils use another table, and
 * rows stored under CourseInfo2 are no longer read.
 */
@Table(name = "CourseInfo2")
public class CourseInfo {

	/**
	 * Primary key and the only input to equals and hashCode; calling setID on an instance held in
	 * a HashSet or as a HashMap key changes its hash, and the entry can no longer be found.
	 */
	@Id
	private String ID;

	private String password;

	private String CourseName;

	private String Description;

	private boolean Disable;

	private String EditionName;

	private int EditionID;

	private int GradeID;

	private String GradeName;

	private String ImageURL;

	private int StageID;

	private String StageName;

	private int SubjectID;

	private String SubjectName;

	private int TermID;

	private String TermName;


	/**
	 * zip 文件绝对地址
	 */
	private String zipPath;

	/**
	 * 解压后的文件名
	 */
	private String unzipFileName;

	private String downloadURL;

	/**
	 * 已下载大小
	 */
	private long currSize = 0;

	/**
	 * 下载文件总大小
	 */
	private long fileSize = 1;

	/**
	 * 对应文件的版本
	 */
	private String version;

	/**
	 * 下载状态
	 */
	private int downloadingState;
	
	/**
	 * H5 zip 状态
	 */
	private int h5ZipState;
	
	/**
	 * H5 zip解压错误状态
	 */
	private String h5ZipStateMsg;
	
	
	/**
	 * md5
	 */
	private String MD5;

	/**
	 * 下载句柄
	 */
	@Transient
	private transient HttpHandler<File> downloadHandler;

	public CourseInfo() {
	}

	/**
	 * Builds a key-only instance; because equals compares IDs, list.contains(new CourseInfo("12"))
	 * matches any stored course whose ID is "12".
	 */
	public CourseInfo(String id) {
		this.ID = id;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCourseName() {
		return CourseName;
	}

	public void setCourseName(String courseName) {
		CourseName = courseName;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public boolean isDisable() {
		return Disable;
	}

	public void setDisable(boolean disable) {
		Disable = disable;
	}

	public String getEditionName() {
		return EditionName;
	}

	public void setEditionName(String editionName) {
		EditionName = editionName;
	}

	public int getEditionID() {
		return EditionID;
	}

	public void setEditionID(int editionID) {
		EditionID = editionID;
	}

	public int getGradeID() {
		return GradeID;
	}

	public void setGradeID(int gradeID) {
		GradeID = gradeID;
	}

	public String getGradeName() {
		return GradeName;
	}

	public void setGradeName(String gradeName) {
		GradeName = gradeName;
	}

	public String getImageURL() {
		return ImageURL;
	}

	public void setImageURL(String imageURL) {
		ImageURL = imageURL;
	}

	public int getStageID() {
		return StageID;
	}

	public void setStageID(int stageID) {
		StageID = stageID;
	}

	public String getStageName() {
		return StageName;
	}

	public void setStageName(String stageName) {
		StageName = stageName;
	}

	public int getSubjectID() {
		return SubjectID;
	}

	public void setSubjectID(int subjectID) {
		SubjectID = subjectID;
	}

	public String getSubjectName() {
		return SubjectName;
	}

	public void setSubjectName(String subjectName) {
		SubjectName = subjectName;
	}

	public int getTermID() {
		return TermID;
	}

	public void setTermID(int termID) {
		TermID = termID;
	}

	public String getTermName() {
		return TermName;
	}

	public void setTermName(String termName) {
		TermName = termName;
	}

	public String getZipPath() {
		return zipPath;
	}

	public void setZipPath(String zipPath) {
		this.zipPath = zipPath;
	}

	public String getUnzipFileName() {
		return unzipFileName;
	}

	public void setUnzipFileName(String unzipFileName) {
		this.unzipFileName = unzipFileName;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	
	public String getH5ZipStateMsg() {
		return h5ZipStateMsg;
	}

	public void setH5ZipStateMsg(String h5ZipStateMsg) {
		this.h5ZipStateMsg = h5ZipStateMsg;
	}
	
	public long getCurrSize() {
		return currSize;
	}

	public void setCurrSize(long currSize) {
		this.currSize = currSize;
	}

	/**
	 * With the default of 1, a ratio currSize / fileSize gives 0 / 1 = 0 before the real size is
	 * set.
	 */
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getDownloadingState() {
		return downloadingState;
	}

	public void setDownloadingState(int downloadingState) {
		this.downloadingState = downloadingState;
	}

	public String getMD5() {
		return MD5;
	}

	public void setMD5(String mD5) {
		MD5 = mD5;
	}

	public int getH5ZipState() {
		return h5ZipState;
	}

	public void setH5ZipState(int h5ZipState) {
		this.h5ZipState = h5ZipState;
	}

	/**
	 * The handler lives only in memory; an instance read back from the database has null here.
	 */
	public HttpHandler<File> getDownloadHandler() {
		return downloadHandler;
	}

	public void setDownloadHandler(HttpHandler<File> downloadHandler) {
		this.downloadHandler = downloadHandler;
	}

	@Override
	public boolean equals(Object o) {
		// Two null IDs also count as equal, since Objects.equals(null, null) is true.
		return o instanceof CourseInfo && Objects.equals(this.ID, ((CourseInfo) o).getID());
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null ID, which fits equals treating two null IDs as
		// equal.
		return Objects.hashCode(ID);
	}

	/**
	 * 拷贝课程时 不拷贝下载状态
	 * 
	 * @param courseinfo
	 */
	public void copy(CourseInfo courseinfo) {
		// Copies only the catalog fields. ID, password, zip path, unzip name, download URL,
		// progress, version, MD5, zip state and handler keep this instance's values.
		CourseName = courseinfo.getCourseName();
		Description = courseinfo.getDescription();
		Disable = courseinfo.isDisable();
		EditionName = courseinfo.EditionName;
		EditionID = courseinfo.EditionID;
		GradeID = courseinfo.GradeID;
		GradeName = courseinfo.GradeName;
		ImageURL = courseinfo.ImageURL;
		StageID = courseinfo.StageID;
		StageName = courseinfo.StageName;
		SubjectID = courseinfo.SubjectID;
		SubjectName = courseinfo.SubjectName;
		TermID = courseinfo.TermID;
		TermName = courseinfo.TermName;
		
	}

	/**
	 * 清除下载进度状态
	 */
	public void clearDownInfo() {
		// Restores the field initializer values; zipPath, version, MD5 and the h5 zip state are
		// left unchanged.
		currSize = 0;
		fileSize = 1;
		downloadingState = 0;
	}

	@Override
	public String toString() {
		// Prints most fields twice, once directly and once through the getter, and ends with
		// getClass, hashCode and Object.toString; password, MD5, h5ZipState and h5ZipStateMsg are
		// not included.
		return "CourseInfo2 [ID=" + ID + ", CourseName=" + CourseName
				+ ", Description=" + Description + ", Disable=" + Disable
				+ ", EditionName=" + EditionName + ", EditionID=" + EditionID
				+ ", GradeID=" + GradeID + ", GradeName=" + GradeName
				+ ", ImageURL=" + ImageURL + ", StageID=" + StageID
				+ ", StageName=" + StageName + ", SubjectID=" + SubjectID
				+ ", SubjectName=" + SubjectName + ", TermID=" + TermID
				+ ", TermName=" + TermName + ", zipPath=" + zipPath
				+ ", unzipFileName=" + unzipFileName + ", downloadURL="
				+ downloadURL + ", currSize=" + currSize + ", fileSize="
				+ fileSize + ", version=" + version + ", downloadingState="
				+ downloadingState + ", getID()=" + getID()
				+ ", getCourseName()=" + getCourseName()
				+ ", getDescription()=" + getDescription() + ", isDisable()="
				+ isDisable() + ", getEditionName()=" + getEditionName()
				+ ", getEditionID()=" + getEditionID() + ", getGradeID()="
				+ getGradeID() + ", getGradeName()=" + getGradeName()
				+ ", getImageURL()=" + getImageURL() + ", getStageID()="
				+ getStageID() + ", getStageName()=" + getStageName()
				+ ", getSubjectID()=" + getSubjectID() + ", getSubjectName()="
				+ getSubjectName() + ", getTermID()=" + getTermID()
				+ ", getTermName()=" + getTermName() + ", getZipPath()="
				+ getZipPath() + ", getUnzipFileName()=" + getUnzipFileName()
				+ ", getDownloadURL()=" + getDownloadURL() + ", getCurrSize()="
				+ getCurrSize() + ", getFileSize()=" + getFileSize()
				+ ", getVersion()=" + getVersion() + ", getDownloadingState()="
				+ getDownloadingState() + ", getClass()=" + getClass()
				+ ", hashCode()=" + hashCode() + ", toString()="
				+ super.toString() + "]";
	}

}
