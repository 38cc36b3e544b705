/*
 * Carries one task in the form the sync layer exchanges and turns it back into an app-side Task.
 * The full constructor fills every synced field. getDeletedSyncableTask builds a deletion record
 * that carries only identity, project, title, description and sync position. toTask converts the
 * stored alarm int into an Alarms value. localProjectId is read but never assigned here, so it
 * stays -1.
 */
package com.belnonor.agile.sync.syncables;

import com.belnonor.agile.models.Alarms;
import com.belnonor.agile.models.Task;
import com.belnonor.sync.utils.Syncable;
import com.belnonor.sync.utils.annotations.Ignored;
import com.belnonor.sync.utils.annotations.Indexed;
import com.belnonor.sync.utils.annotations.Named;
import com.belnonor.sync.utils.annotations.References;

@Named(name = "AgileTask")
public class SyncableTask extends Syncable {

	/**
	 * Defaults to -1 and stays there for instances built by the no-arg constructor until
	 * getDeletedSyncableTask sets it.
	 */
	@Ignored
	private int localId = -1;
	@Ignored
	private int localProjectId = -1;

	/**
	 * Linked by the annotation to the projectId field below; getDeletedSyncableTask leaves it null
	 * and sets only projectId.
	 */
	@References(fieldName = "projectId")
	private SyncableProject project;
	
	@Indexed
	private String projectId;
	
	/**
	 * -1 defaults remain in deletion records; the full constructor overwrites both alarm fields.
	 */
	private long alarmTime = -1;
	private int alarmType = -1;
	
	private String title;
	private String description;
	private int taskType;
	private int position;
	
	public SyncableTask(){
	}
	
	public SyncableTask(SyncableProject project, String projectId, String title, String description, int taskType, int position, long alarmTime, int alarmType, int localId) {
		this.project = project;
		this.projectId = projectId;
		// Null title and description are stored as empty strings here, but getDeletedSyncableTask
		// assigns them as given, nulls included.
		if (title == null) {
			this.title = "";
		} else {
			this.title = title;
		}
		
		if (description == null) {
			this.description = "";
		} else {
			this.description = description;
		}
		this.taskType = taskType;
		this.position = position;
		this.alarmTime = alarmTime;
		this.alarmType = alarmType;
		this.localId = localId;
	}
	
	/**
	 * Marks the record deleted; taskType and position stay 0 and both alarm fields stay -1.
	 */
	public static SyncableTask getDeletedSyncableTask(int localId, String id, String projectId, String title, String description, long lastSyncedId) {
		SyncableTask t = new SyncableTask();
		t.localId = localId;
		t.setId(id);
		t.projectId = projectId;
		t.setLastSyncedId(lastSyncedId);
		t.title = title;
		t.description = description;
		t.setDeleted(true);
		return t;
	}
	
	/**
	 * Argument order must match the Task constructor; alarmType is converted from its database int
	 * to an Alarms value.
	 */
	public Task toTask() {
		return new Task(
				title, 
				description, 
				localId, 
				taskType, 
				localProjectId, 
				alarmTime, 
				Alarms.getAlarmFromDatabaseType(alarmType), 
				position,
				getId(),
				projectId,
				getLastSyncedId());
	}
	
	public String getProjectId() {
		return projectId;
	}

	public int getLocalId() {
		return localId;
	}
	
	@Override
	public String toString() {
		return super.toString() + " SyncableTask{" +
				"project=" + project +			", projectId='" + projectId + '\'' +
				", localId=" + localId +			", localProjectId=" + localProjectId +
				", title='" + title + '\'' +			", description='" + description + '\'' +
				", taskType=" + taskType +			", position=" + position +
				", alarmTime=" + alarmTime +			", alarmType=" + alarmType +
				'}';
	}
}
