-- Sample Logipol database of the map server stand-in (H2): the events that the Logipol
-- connectors read, each table of events joined to its table of positions by its number.
-- Positions: Lambert II etendu (EPSG:27572), dates: dd/MM/yyyy text.
DROP TABLE IF EXISTS geo_Table_declaration1, Table_declaration1, geo_Table_declaration2,
  Table_declaration2, GEO_MAINCOURANTE, MAINCOURANTE, GEO_REGISTREPV, REGISTREPV;

-- animal declarations, category 1 and category 2
CREATE TABLE geo_Table_declaration1 (numero INT PRIMARY KEY, x INT, y INT);
CREATE TABLE Table_declaration1 (numero INT PRIMARY KEY, Datesaisie VARCHAR(10));
CREATE TABLE geo_Table_declaration2 (numero INT PRIMARY KEY, x INT, y INT);
CREATE TABLE Table_declaration2 (numero INT PRIMARY KEY, Datesaisie VARCHAR(10));

-- day book: codefait 27-30 burglaries, 109 110 68 damage, 63 62 111 fires, 56 57 drugs
CREATE TABLE GEO_MAINCOURANTE (NUMERO INT PRIMARY KEY, x INT, y INT);
CREATE TABLE MAINCOURANTE (NUMERO INT PRIMARY KEY, codefait INT, DateSaisie VARCHAR(10));

-- offence reports: natinf, the offence code (0: wreck)
CREATE TABLE GEO_REGISTREPV (NUMERO INT PRIMARY KEY, X INT, Y INT);
CREATE TABLE REGISTREPV (NUMERO INT PRIMARY KEY, natinf INT, DateEnregistrement VARCHAR(10));

INSERT INTO geo_Table_declaration1 VALUES (1, 600500, 2428500), (2, 601500, 2429500), (3, 650000, 2500000);
INSERT INTO Table_declaration1 VALUES (1, '05/03/2024'), (2, '20/06/2024'), (3, '10/03/2024');
INSERT INTO geo_Table_declaration2 VALUES (1, 600800, 2428200), (2, 599500, 2427500);
INSERT INTO Table_declaration2 VALUES (1, '15/03/2024'), (2, '31/12/2023');

INSERT INTO GEO_MAINCOURANTE VALUES
  (1, 600100, 2428100), (2, 600200, 2428200), (3, 600300, 2428300), (4, 600400, 2428400),
  (5, 600500, 2428500), (6, 600600, 2428600), (7, 600700, 2428700), (8, 600800, 2428800),
  (9, 600900, 2428900), (10, 601000, 2429000), (11, 700000, 2500000), (12, 601100, 2429100),
  (13, 601500, 2427500);
INSERT INTO MAINCOURANTE VALUES
  (1, 27, '01/02/2024'), (2, 28, '15/02/2024'), (3, 29, '29/02/2024'), (4, 30, '31/03/2024'),
  (5, 109, '02/02/2024'), (6, 63, '03/02/2024'), (7, 111, '31/01/2024'), (8, 56, '05/02/2024'),
  (9, 57, '06/02/2024'), (10, 99, '07/02/2024'), (11, 27, '01/02/2024'), (12, 68, '29/02/2024'),
  (13, 57, '31/01/2024');

INSERT INTO GEO_REGISTREPV VALUES
  (1, 600150, 2428150), (2, 600250, 2428250), (3, 600350, 2428350), (4, 600450, 2428450),
  (5, 600550, 2428550), (6, 600650, 2428650), (7, 600750, 2428750), (8, 700000, 2500000),
  (9, 600850, 2428850), (10, 601600, 2427600), (11, 601700, 2427700);
INSERT INTO REGISTREPV VALUES
  (1, 7507, '10/01/2024'), (2, 7599, '11/01/2024'), (3, 7586, '12/01/2024'), (4, 7560, '13/01/2024'),
  (5, 201, '14/01/2024'), (6, 7572, '15/01/2024'), (7, 0, '16/01/2024'), (8, 7507, '10/01/2024'),
  (9, 7507, '31/12/2023'), (10, 7560, '01/02/2024'), (11, 7507, '01/02/2024');
