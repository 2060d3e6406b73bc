-- Sample street database of FrAdresseLogipol (H2), in the Logipol layout: streets (RUE) by town
-- (ID_VILLE), their segments with the house numbers of each side (9999: no numbers on that side)
-- and the sub-segments of their line. Coordinates: Lambert II etendu (EPSG:27572).
CREATE TABLE RUE (
  ID_RUE VARCHAR(10) PRIMARY KEY,
  LIBELLE_CLAIR VARCHAR(100),     -- as written, with its accents
  LIBELLE_STANDARD VARCHAR(100),  -- upper case, without accents
  SOUNDEX VARCHAR(100),           -- soundex codes of the label's words of three letters or more
  ID_VILLE VARCHAR(10)
);
CREATE TABLE SEGMENT (
  ID_SEGMENT VARCHAR(10) PRIMARY KEY,
  ID_RUE VARCHAR(10),
  XMIN DOUBLE, YMIN DOUBLE,       -- where the numbering starts
  DEBUTCOTEGAUCHE INT, FINCOTEGAUCHE INT,
  DEBUTCOTEDROIT INT, FINCOTEDROIT INT
);
CREATE TABLE SOUSSEGMENT (
  ID_SOUS_SEGMENT VARCHAR(10) PRIMARY KEY,
  ID_SEGMENT VARCHAR(10),
  XMIN DOUBLE, YMIN DOUBLE, XMAX DOUBLE, YMAX DOUBLE
);

INSERT INTO RUE VALUES
  ('1', 'Rue de l''Église', 'RUE DE L''EGLISE', 'r**** l748*', '1'),
  ('2', 'Avenue Foch', 'AVENUE FOCH', 'a95** f2***', '1'),
  ('3', 'Rue de l''Église', 'RUE DE L''EGLISE', 'r**** l748*', '2');

INSERT INTO SEGMENT VALUES
  ('10', '1', 600000, 2429000, 1, 21, 2, 22),
  ('20', '2', 601000, 2429000, 1, 41, 2, 42),
  ('30', '3', 794000, 2087000, 1, 21, 2, 22);

INSERT INTO SOUSSEGMENT VALUES
  ('100', '10', 600000, 2429000, 600000, 2429100),
  ('101', '10', 600000, 2429200, 600000, 2429100),
  ('200', '20', 601000, 2429000, 601400, 2429000),
  ('300', '30', 794000, 2087000, 794000, 2087200);
