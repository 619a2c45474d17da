-- The index: the volumes, their regions of interest, and one table per feature type of the
-- index settings' featureTables. A multi-instance object is stored as one row per instance.
CREATE TABLE IF NOT EXISTS volumes (id INT AUTO_INCREMENT PRIMARY KEY, file VARCHAR NOT NULL,
	series_id VARCHAR, study_id VARCHAR, patient_id VARCHAR);
CREATE TABLE IF NOT EXISTS rois (id INT AUTO_INCREMENT PRIMARY KEY, file VARCHAR NOT NULL,
	volume_id INT, organ VARCHAR);
CREATE TABLE IF NOT EXISTS thumbnails32_32 (instance_key VARCHAR, volume_id INT, roi_id INT,
	feature_values DOUBLE PRECISION ARRAY);
CREATE TABLE IF NOT EXISTS histogram100 (instance_key VARCHAR, volume_id INT, roi_id INT,
	feature_values DOUBLE PRECISION ARRAY);
CREATE TABLE IF NOT EXISTS phogs0_1_8_2 (instance_key VARCHAR, volume_id INT, roi_id INT,
	feature_values DOUBLE PRECISION ARRAY);
