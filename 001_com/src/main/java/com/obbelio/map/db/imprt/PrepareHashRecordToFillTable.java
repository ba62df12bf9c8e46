package com.obbelio.map.db.imprt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class pour la preparation des enregistrements a incorporer avant le remplissage
 * de la table d'importation.
 *
 */
public class PrepareHashRecordToFillTable {
  private boolean debug = true;
  private Hashtable hashRecord = new Hashtable();
  private int[] incorporationType = null;
  private Vector recordVector = new Vector();
  /**
   * Constructeur
   *
   */
  public PrepareHashRecordToFillTable() {

  }


  public void execute() throws Exception {
    if (incorporationType != null) {
      incorporateRecords();
    } else
      copyHashRecordIntoVertor();
  }


  public boolean isReadyToCallExecute() {
    if (hashRecord != null)
      return true;
    else
      return false;
  }

  public void reset() {

  }

  /**
   * Incorpore les enregistrements se trouvant dans le hashtable hashRecord
   * et les place dans le conteneur recordVector.
   *
   * @throws Exception
   */
  private void incorporateRecords() throws Exception {
    Vector values = null;
    for (Enumeration en = hashRecord.elements(); en.hasMoreElements(); ) {
      values = (Vector) en.nextElement();
      if (values.size() > 1)
        values = processWithIncorporation(values);
      recordVector.add(values);
    }
  }

  /**
   * Applique les types d'incorporation designer a chacun des attributs du
   * vecteur "de classe" record.
   *
   * @param records Vector
   * @throws Exception
   * @return Vector vecteur dans lequel il y a eu incorporation
   */
  private Vector processWithIncorporation(Vector records) throws Exception {
    Vector temp = new Vector();
    Vector finalVector = new Vector();
    Object obj;
    Vector recValues = (Vector) records.elementAt(0);
    for (int j = 0; j < recValues.size(); j++) {
      Vector vec = new Vector();
      for (int i = 0; i < records.size(); i++) {
        Vector values = (Vector) records.elementAt(i);
        vec.addElement(values.elementAt(j));
      }
      obj = incorporateValues(vec, j);
      temp.addElement(obj);
    }
    finalVector.addElement(temp);
    return finalVector;
  }

  /**
   * Applique l'incorporation choisi sur une colonne du vecteur dans un attribut
   *
   * @param vector Vector sequence des valeurs de l'enregistrement à incorporer
   * @param fieldIndex int index de l'attribut devant être incorporé
   * @return Object cet objet contient une valeur resultant de l'incorporation
   * @throws Exception
   */
  private Object incorporateValues(Vector vector, int fieldIndex) throws Exception {
    Object obj = null;
    obj = vector.elementAt(0);

    return obj;
  }

  /**
   * Copie le hashtable a recordVector
   * @throws Exception
   */
  private void copyHashRecordIntoVertor() throws Exception {
    for (Enumeration en = hashRecord.elements(); en.hasMoreElements(); ) {
      recordVector.addElement(en.nextElement());
    }
  }



  public void setHasRecord(Hashtable hashRecord) {
    this.hashRecord = hashRecord;
  }

  public Vector getRecordVector() {
    return recordVector;
  }
}
