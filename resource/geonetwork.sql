-- Database di GeoNetwork nella forma minima usata da PostgresInterface: le schede dei metadati,
-- le loro categorie e l'impostazione con l'id del sito. Si puo' ricaricare: cancella e ricrea.
DROP TABLE IF EXISTS MetadataCateg;
DROP TABLE IF EXISTS Metadata;
DROP TABLE IF EXISTS Categories;
DROP TABLE IF EXISTS Settings;

CREATE TABLE Settings
(
  name   varchar(64) PRIMARY KEY,
  value  text
);

CREATE TABLE Categories
(
  id    int PRIMARY KEY,
  name  varchar(32) NOT NULL UNIQUE
);

CREATE TABLE Metadata
(
  id           int PRIMARY KEY,
  uuid         varchar(250) NOT NULL UNIQUE,
  schemaId     varchar(32) NOT NULL,
  isTemplate   char(1) NOT NULL DEFAULT 'n',
  isHarvested  char(1) NOT NULL DEFAULT 'n',
  createDate   varchar(24) NOT NULL,
  changeDate   varchar(24) NOT NULL,
  data         text NOT NULL,
  source       varchar(250) NOT NULL,
  title        varchar(255)
);

CREATE TABLE MetadataCateg
(
  metadataId  int REFERENCES Metadata(id),
  categoryId  int REFERENCES Categories(id),
  PRIMARY KEY (metadataId, categoryId)
);

INSERT INTO Settings VALUES ('system/site/siteId', gen_random_uuid()::text);
INSERT INTO Categories VALUES (1, 'datasets');
