-- The first data of a fresh start, added where it is missing.
MERGE INTO kmsInfo USING (VALUES('schema', '1')) AS v(k, val) ON kmsInfo.infoKey = v.k WHEN NOT MATCHED THEN INSERT VALUES (v.k, v.val);
