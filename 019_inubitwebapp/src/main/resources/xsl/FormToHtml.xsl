<?xml version="1.0" encoding="UTF-8"?>
<!--
  Renders a form document of the process server (a Form whose Panel or Group elements hold
  Label, TextField, CheckBox, Button, Image, Link and Script elements) to one XHTML div holding an
  HTML form that posts to actionURL. Field names follow the submit rules of the form handlers:
  text fields by name, check boxes as #cbh_/#cb_ pairs, buttons as #sb_<name>. Scripts are written
  inline and the internal script resource is referenced; /FormProxyServlet links are kept as they
  are and rewritten by the caller.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" omit-xml-declaration="yes" indent="no"/>

  <xsl:param name="actionURL" select="''"/>
  <xsl:param name="ns" select="''"/>
  <xsl:param name="customJsCssPath" select="''"/>
  <xsl:param name="scriptFileName" select="''"/>
  <xsl:param name="includeCss" select="false()"/>
  <xsl:param name="includeScript" select="false()"/>
  <xsl:param name="defaultIS" select="''"/>
  <xsl:param name="labelIS" select="''"/>
  <xsl:param name="textFieldIS" select="''"/>
  <xsl:param name="checkBoxIS" select="''"/>
  <xsl:param name="buttonIS" select="''"/>
  <xsl:param name="groupCaptionIS" select="''"/>

  <xsl:template match="/">
    <div class="{$defaultIS}" id="{$ns}form">
      <xsl:if test="$includeCss">
        <link rel="stylesheet" type="text/css" href="{$customJsCssPath}/webapp.css"/>
      </xsl:if>
      <xsl:if test="$includeScript">
        <script type="text/javascript" src="{$customJsCssPath}/webapp.js"/>
      </xsl:if>
      <form name="{$ns}" action="{$actionURL}" method="post" enctype="multipart/form-data">
        <xsl:apply-templates select="*/*"/>
      </form>
      <xsl:if test="//Script">
        <script type="text/javascript" src="{$customJsCssPath}/internalBPCScript_{$scriptFileName}.js"/>
      </xsl:if>
    </div>
  </xsl:template>

  <xsl:template match="Panel|Group">
    <fieldset>
      <xsl:if test="@caption">
        <legend class="{$groupCaptionIS}"><xsl:value-of select="@caption"/></legend>
      </xsl:if>
      <xsl:apply-templates select="*"/>
    </fieldset>
  </xsl:template>

  <xsl:template match="Label">
    <p class="{$labelIS}"><xsl:value-of select="."/></p>
  </xsl:template>

  <xsl:template match="TextField">
    <label class="{$labelIS}" for="{$ns}{@name}"><xsl:value-of select="@label"/></label>
    <input type="text" class="{$textFieldIS}" id="{$ns}{@name}" name="{@name}" value="{@value}"/>
  </xsl:template>

  <xsl:template match="CheckBox">
    <input type="hidden" name="#cbh_{@name}" value="{@name}"/>
    <input type="checkbox" class="{$checkBoxIS}" id="{$ns}{@name}" name="#cb_{@name}" value="true">
      <xsl:if test="@value = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
    </input>
    <label class="{$labelIS}" for="{$ns}{@name}"><xsl:value-of select="@label"/></label>
  </xsl:template>

  <xsl:template match="Button">
    <input type="submit" class="{$buttonIS}" name="#sb_{@name}" value="{@label}"/>
  </xsl:template>

  <xsl:template match="Image">
    <img src="{@src}" alt="{@alt}"/>
  </xsl:template>

  <xsl:template match="Link">
    <a href="{@href}"><xsl:value-of select="."/></a>
  </xsl:template>

  <xsl:template match="Script">
    <script type="text/javascript"><xsl:value-of select="."/></script>
  </xsl:template>

  <xsl:template match="*"/>

</xsl:stylesheet>
