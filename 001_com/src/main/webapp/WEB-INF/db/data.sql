-- The first data of a fresh start, added where it is missing: the roles that the code names.
MERGE INTO pnsRoles USING (VALUES ('SystemAdministrator'), ('Author'), ('DataPublisher'), ('KnownUser'), ('CanEmbedCode')) AS v(roleName) ON pnsRoles.roleName = v.roleName WHEN NOT MATCHED THEN INSERT VALUES (TRIM(v.roleName));
