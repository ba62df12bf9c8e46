-- The first data of a fresh start, added where it is missing: the roles that the code names.
MERGE INTO pnsRoles USING (VALUES ('SystemAdministrator'), ('Author'), ('DataPublisher'), ('KnownUser'), ('CanEmbedCode')) AS v(roleName) ON pnsRoles.roleName = v.roleName WHEN NOT MATCHED THEN INSERT VALUES (v.roleName);
-- The server's own principal for its internal work (PrincipalImpl.SYSTEM_ADMINISTRATOR, e.g. the owner
-- of the cached project ACLs) holds the SystemAdministrator role; it has no profile nor password.
MERGE INTO pnsProfilesRoles USING (VALUES ('system_administrator', 'SystemAdministrator')) AS v(userLogin, roleName) ON pnsProfilesRoles.userLogin = v.userLogin AND pnsProfilesRoles.roleName = v.roleName WHEN NOT MATCHED THEN INSERT VALUES (v.userLogin, v.roleName);
MERGE INTO pnsProfilesRolesAgg USING (VALUES ('system_administrator', 'SystemAdministrator')) AS v(userLogin, roleName) ON pnsProfilesRolesAgg.userLogin = v.userLogin AND pnsProfilesRolesAgg.roleName = v.roleName WHEN NOT MATCHED THEN INSERT VALUES (v.userLogin, v.roleName);
