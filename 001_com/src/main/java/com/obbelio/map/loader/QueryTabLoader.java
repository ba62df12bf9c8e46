/*
 * Materializes a query table. It loads the query's first source table into a separate MapJ and
 * runs the query over it with QueryHelper. The selected features are copied into an annotation
 * layer inserted at index 0 of the target MapJ under the given name, and that layer is looked up
 * and returned.
 */
package com.obbelio.map.loader;

import com.obbelio.db.SQLParser2;
import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

public class QueryTabLoader implements TabLoader {

	private QueryTable queryTable;

	public QueryTabLoader(Table jdbcTabQuery){
		this.queryTable = (QueryTable)jdbcTabQuery;
	}

	public FeatureLayer load(final MapJ mapj, final String name) throws Exception {

		// Parsed once so that the INTO clause can feed the annotation layer's table description.
		SQLParser2 sqlParser = new SQLParser2(queryTable.getQuery());
		sqlParser.parse();

		// The workspace must be stored in the MapJ's application properties under workspace to
		// resolve the source tables; only the first source table is loaded.
		Workspace workspace = (Workspace) mapj.getApplicationProperties().get("workspace");
		Table[] tabSource = queryTable.getSourceTables(workspace);
		TabLoader loader = TabLoaderFactory.createTabLoader(tabSource[0]);
		FeatureLayer srcFL = null;
		// Every source loads into a separate MapJ (a nested query table also gets the workspace),
		// and the matching rows are copied into an annotation layer.
		MapJ srcMapJ = new MapJ();
		if(loader instanceof QueryTabLoader){
			srcMapJ.getApplicationProperties().put("workspace", workspace);
		}
		{
			srcFL = loader.load(srcMapJ, name);
			QueryHelper.query(queryTable.getQuery(), srcFL, new QueryHelper.QueryEventListener(){
				FeatureLayer annotationLayer = null;
				public void init(TableInfo tableInfo) throws Exception{
					TableInfoImpl ti = new TableInfoImpl(tableInfo);
					DataProviderRef dpr = new LocalDataProviderRef(new AnnotationDataProviderHelper(ti));
					AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(sqlParser.getIntoClause());
					// The layer is created in init, so it exists before either selection callback
					// adds features to it.
					annotationLayer = (FeatureLayer)mapj.getLayers().insertLayer(dpr, atdh, 0, name);
				}
				public void featureSetSelected(FeatureSet fs) throws Exception{
					annotationLayer.addFeatureSet(fs);
				}
				public void featureSelected(Feature feature) throws Exception{
					annotationLayer.addFeature(feature);
				}
			});
		}
		return (FeatureLayer) mapj.getLayers().get(name);
	}
}
