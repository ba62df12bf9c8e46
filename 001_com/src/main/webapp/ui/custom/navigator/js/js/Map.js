/* The script that PrintScript loads into another site's page beside the map's iframe (Map_): nothing calls into it. */
