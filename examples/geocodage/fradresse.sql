-- Sample street database of FrAdresse (H2): a street (STREET) is made of segments (SEGMENT),
-- each holding the house numbers of its left and right sides (9999: no numbers on that side)
-- and the sub-segments (SOUSSEGMENT) of its line. Coordinates: Lambert II etendu (EPSG:27572).
CREATE TABLE STREET (
  NUMERO INT PRIMARY KEY,
  LIBELLE_IMPRESSION VARCHAR(100),
  LIBELLEMODIFIE VARCHAR(100),   -- lower case, without accents
  L_POSTCODE VARCHAR(5),
  R_POSTCODE VARCHAR(5),
  ID_COMMUNE INT,
  CODE_INSEE VARCHAR(5),
  CODE_SOUNDEX VARCHAR(100)      -- soundex codes of the label's words of three letters or more
);
CREATE TABLE SEGMENT (
  NUMERO INT PRIMARY KEY,
  CLEFSTREET INT,
  XMIN DOUBLE, YMIN DOUBLE,      -- where the numbering starts
  DEBUTCOTEGAUCHE INT, FINCOTEGAUCHE INT,
  DEBUTCOTEDROIT INT, FINCOTEDROIT INT
);
CREATE TABLE SOUSSEGMENT (
  NUMERO INT PRIMARY KEY,
  CLEFSEGMENT INT,
  XMIN DOUBLE, YMIN DOUBLE, XMAX DOUBLE, YMAX DOUBLE
);

INSERT INTO STREET VALUES
  (1, 'Rue de la Paix', 'rue de la paix', '75002', '75002', 1, '75102', 'r**** p8***'),
  (2, 'Avenue de l''Opéra', 'avenue de l''opera', '75001', '75002', 1, '75101', 'a95** l16**'),
  (3, 'Rue de la Paix', 'rue de la paix', '69002', '69002', 2, '69382', 'r**** p8***'),
  (4, 'Rue Neuve', 'rue neuve', '43000', '43000', 3, '43157', 'r**** n9***');

-- Rue de la Paix (Paris) runs east from x 600000 to 600200: numbers 1-9 / 10-2 then 11-19 / 12-20
INSERT INTO SEGMENT VALUES
  (10, 1, 600000, 2428000, 1, 9, 10, 2),
  (11, 1, 600100, 2428000, 11, 19, 12, 20),
  (20, 2, 600000, 2428000, 1, 21, 2, 22),
  (30, 3, 794000, 2087000, 1, 9, 9999, 9999),
  (40, 4, 700000, 2000000, 1, 9, 2, 10);

-- sub-segments are not all stored in the direction of the street; Rue Neuve (Le Puy) runs east
-- from x 700000 to 700200 and its first sub-segment is stored backwards
INSERT INTO SOUSSEGMENT VALUES
  (100, 10, 600000, 2428000, 600050, 2428000),
  (101, 10, 600100, 2428000, 600050, 2428000),
  (110, 11, 600200, 2428000, 600100, 2428000),
  (200, 20, 600000, 2428000, 600000, 2428300),
  (300, 30, 794000, 2087000, 794100, 2087000),
  (400, 40, 700100, 2000000, 700000, 2000000),
  (401, 40, 700100, 2000000, 700200, 2000000);
