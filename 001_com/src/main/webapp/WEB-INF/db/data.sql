-- The first data of a fresh start, added where it is missing: the roles that the code names.
MERGE INTO pnsRoles USING (VALUES ('SystemAdministrator'), ('Author'), ('DataPublisher'), ('KnownUser'), ('CanEmbedCode')) AS v(roleName) ON pnsRoles.roleName = v.roleName WHEN NOT MATCHED THEN INSERT VALUES (v.roleName);
-- The server's own principal (PrincipalImpl.SYSTEM_ADMINISTRATOR), that builds the cached ACLs and
-- the geobase's own roots, in the SystemAdministrator role.
MERGE INTO pnsProfilesRolesAgg USING (VALUES ('system_administrator', 'SystemAdministrator')) AS v(userLogin, roleName) ON pnsProfilesRolesAgg.userLogin = v.userLogin AND pnsProfilesRolesAgg.roleName = v.roleName WHEN NOT MATCHED THEN INSERT VALUES (v.userLogin, v.roleName);
