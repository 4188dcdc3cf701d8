/*
 * Row of per-path request statistics for one time, machine, instance, service, stage and path.
 * Each field maps to the column named in DBPersistent, and only the request count, total process
 * time and maximum process time carry Updatable.
 */
package common.system.godops;

import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

public class PathStats {
	@DBPersistent(fieldName = "time_str") public String time;
	@DBPersistent(fieldName = "machine") public String machineId;
	@DBPersistent(fieldName = "instance") public String instanceId;
	@DBPersistent(fieldName = "service") public String serviceId;
	@DBPersistent(fieldName = "stage") public String stageId;
	@DBPersistent(fieldName = "path") public String path;
	@DBPersistent(fieldName = "request_count") @Updatable public Long requestCount;
	@DBPersistent(fieldName = "total_process_time") @Updatable public Long totalProcessTime;
	@DBPersistent(fieldName = "max_process_time") @Updatable public Integer maxProcessTime;
	
}
